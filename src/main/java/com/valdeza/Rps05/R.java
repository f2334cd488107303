package com.valdeza.Rps05;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int b00=0x7f040000;
        public static final int b01=0x7f040001;
        public static final int b02=0x7f040002;
        public static final int b03=0x7f040003;
        public static final int b04=0x7f040004;
        public static final int b05=0x7f040005;
        public static final int b06=0x7f040006;
        public static final int b07=0x7f040007;
        public static final int s00=0x7f040008;
        public static final int s01=0x7f040009;
        public static final int s02=0x7f04000a;
        public static final int s03=0x7f04000b;
        public static final int s04=0x7f04000c;
        public static final int s05=0x7f04000d;
        public static final int s06=0x7f04000e;
        public static final int s07=0x7f04000f;
        public static final int s08=0x7f040010;
        public static final int s09=0x7f040011;
        public static final int s10=0x7f040012;
        public static final int s11=0x7f040013;
        public static final int s12=0x7f040014;
        public static final int s13=0x7f040015;
        public static final int s14=0x7f040016;
        public static final int s15=0x7f040017;
        public static final int s16=0x7f040018;
        public static final int s17=0x7f040019;
        public static final int s18=0x7f04001a;
        public static final int s19=0x7f04001b;
        public static final int s20=0x7f04001c;
        public static final int s21=0x7f04001d;
        public static final int s22=0x7f04001e;
        public static final int s23=0x7f04001f;
        public static final int s24=0x7f040020;
        public static final int s25=0x7f040021;
        public static final int s26=0x7f040022;
        public static final int s27=0x7f040023;
        public static final int s28=0x7f040024;
        public static final int s29=0x7f040025;
        public static final int s30=0x7f040026;
        public static final int s31=0x7f040027;
        public static final int s32=0x7f040028;
        public static final int s33=0x7f040029;
        public static final int s34=0x7f04002a;
        public static final int s35=0x7f04002b;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}
