package expo.modules;

import expo.modules.kotlin.modules.Module;
import expo.modules.sarjdurumu.SarjDurumuModule;
import expo.modules.usbserial.UsbSerialModule;
import expo.modules.zebraprinter.ZebraPrinterModule;
import java.util.Arrays;
import java.util.List;

/** The app's Expo modules, as Expo's build generates this list; the host finds it by name. */
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.asList(SarjDurumuModule.class, UsbSerialModule.class, ZebraPrinterModule.class);
  }
}
