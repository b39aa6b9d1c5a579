package com.selvator.motorista;

public final class R {
  private R() {}

  public static final class color {
    public static final int black=2131034145;

    public static final int purple_200=2131034737;

    public static final int purple_500=2131034738;

    public static final int purple_700=2131034739;

    public static final int teal_200=2131034752;

    public static final int teal_700=2131034753;

    public static final int white=2131034756;

  }

  public static final class drawable {
    public static final int ic_launcher_background=2131165323;

    public static final int ic_launcher_foreground=2131165324;

    public static final int icon_motorista=2131165333;

    public static final int icon_passageiro=2131165334;

    public static final int icon_passageiro_med=2131165335;

  }

  public static final class id {
    public static final int WVContent=2131230734;

  }

  public static final class layout {
    public static final int activity_main=2131427356;

  }

  public static final class mipmap {
    public static final int ic_launcher=2131558400;

    public static final int ic_launcher_round=2131558401;

  }

  public static final class string {
    public static final int app_name=2131689500;

  }

  public static final class style {
    public static final int Theme_OTXVansMotorista=2131755623;

  }

}
