package world.juicy.unitynativemessages;

public final class R {

    public static final class drawable {
        public static final int ic_stat_notification = 0x7f0700f9;
    }

    public static final class color {
        public static final int notification = 0x7f0500bc;
    }

    private R() {}

}
