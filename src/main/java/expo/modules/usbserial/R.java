package expo.modules.usbserial;

public final class R {
    private R() {}
}
