package expo.modules.sarjdurumu;

public final class R {
    private R() {}
}
