package expo.modules.zebraprinter;

public final class R {
    private R() {}
}
