package world.juicy.virtours.common;

public final class R {
    private R() {}
}
