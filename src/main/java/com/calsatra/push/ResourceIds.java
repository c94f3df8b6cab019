/*
 * Defines fixed integer constants grouped by letter, uppercase and lowercase, with suffixes 1, 0
 * or none. The shown code only declares them, with no behaviour. Each is a compile-time constant
 * initialized from a literal, so Java inlines the value into any class that uses it, and changing
 * one requires recompiling those classes.
 */
package com.calsatra.push;

/**
 * Final with only static members, so it serves purely as a namespace for the constants.
 */
public final class ResourceIds {

    /**
     * Uppercase A to F each have three constants, with suffix 1, suffix 0 and no suffix.
     */
    public static final int resIdA1 = 2131297349;
    public static final int resIdA0 = 2131297013;
    public static final int resIdA = 2131296567;

    public static final int resIdB1 = 2131297368;
    public static final int resIdB0 = 2131297027;
    public static final int resIdB = 2131296569;

    public static final int resIdC1 = 2131297377;
    public static final int resIdC0 = 2131297031;
    public static final int resIdC = 2131296570;

    public static final int resIdD1 = 2131297378;
    public static final int resIdD0 = 2131297032;
    public static final int resIdD = 2131296585;

    public static final int resIdE1 = 2131297379;
    public static final int resIdE0 = 2131297062;
    public static final int resIdE = 2131296620;

    public static final int resIdF1 = 2131297382;
    public static final int resIdF0 = 2131297063;
    public static final int resIdF = 2131296624;

    /**
     * From G to Z each uppercase letter has only the suffix-0 and unsuffixed constants, with no
     * suffix-1 entry.
     */
    public static final int resIdG0 = 2131297064;
    public static final int resIdG = 2131296625;

    public static final int resIdH0 = 2131297066;
    public static final int resIdH = 2131296626;

    public static final int resIdI0 = 2131297088;
    public static final int resIdI = 2131296644;

    public static final int resIdJ0 = 2131297100;
    public static final int resIdJ = 2131296647;

    public static final int resIdK0 = 2131297120;
    public static final int resIdK = 2131296648;

    public static final int resIdL0 = 2131297128;
    public static final int resIdL = 2131296652;

    public static final int resIdM0 = 2131297129;
    public static final int resIdM = 2131296653;

    public static final int resIdN0 = 2131297130;
    public static final int resIdN = 2131296654;

    public static final int resIdO0 = 2131297131;
    public static final int resIdO = 2131296668;

    public static final int resIdP0 = 2131297162;
    public static final int resIdP = 2131296670;

    public static final int resIdQ0 = 2131297177;
    public static final int resIdQ = 2131296679;

    public static final int resIdR0 = 2131297179;
    public static final int resIdR = 2131296681;

    public static final int resIdS0 = 2131297180;
    public static final int resIdS = 2131296683;

    public static final int resIdT0 = 2131297184;
    public static final int resIdT = 2131296685;

    public static final int resIdU0 = 2131297185;
    public static final int resIdU = 2131296689;

    public static final int resIdV0 = 2131297186;
    public static final int resIdV = 2131296690;

    public static final int resIdW0 = 2131297199;
    public static final int resIdW = 2131296692;

    public static final int resIdX0 = 2131297200;
    public static final int resIdX = 2131296695;

    public static final int resIdY0 = 2131297214;
    public static final int resIdY = 2131296697;

    public static final int resIdZ0 = 2131297215;
    public static final int resIdZ = 2131296699;

    /**
     * Every lowercase letter from a to z has all three forms: suffix 1, suffix 0 and no suffix.
     */
    public static final int resIdLowerA1 = 2131297217;
    public static final int resIdLowerA0 = 2131296700;
    public static final int resIdLowerA = 2131296346;

    public static final int resIdLowerB1 = 2131297229;
    public static final int resIdLowerB0 = 2131296706;
    public static final int resIdLowerB = 2131296347;

    public static final int resIdLowerC1 = 2131297231;
    public static final int resIdLowerC0 = 2131296707;
    public static final int resIdLowerC = 2131296350;

    public static final int resIdLowerD1 = 2131297239;
    public static final int resIdLowerD0 = 2131296708;
    public static final int resIdLowerD = 2131296351;

    public static final int resIdLowerE1 = 2131297258;
    public static final int resIdLowerE0 = 2131296709;
    public static final int resIdLowerE = 2131296352;

    public static final int resIdLowerF1 = 2131297262;
    public static final int resIdLowerF0 = 2131296713;
    public static final int resIdLowerF = 2131296353;

    public static final int resIdLowerG1 = 2131297267;
    public static final int resIdLowerG0 = 2131296714;
    public static final int resIdLowerG = 2131296354;

    public static final int resIdLowerH1 = 2131297270;
    public static final int resIdLowerH0 = 2131296715;
    public static final int resIdLowerH = 2131296357;

    public static final int resIdLowerI1 = 2131297273;
    public static final int resIdLowerI0 = 2131296717;
    public static final int resIdLowerI = 2131296358;

    public static final int resIdLowerJ1 = 2131297275;
    public static final int resIdLowerJ0 = 2131296718;
    public static final int resIdLowerJ = 2131296359;

    public static final int resIdLowerK1 = 2131297276;
    public static final int resIdLowerK0 = 2131296719;
    public static final int resIdLowerK = 2131296360;

    public static final int resIdLowerL1 = 2131297277;
    public static final int resIdLowerL0 = 2131296720;
    public static final int resIdLowerL = 2131296361;

    public static final int resIdLowerM1 = 2131297292;
    public static final int resIdLowerM0 = 2131296721;
    public static final int resIdLowerM = 2131296362;

    public static final int resIdLowerN1 = 2131297294;
    public static final int resIdLowerN0 = 2131296729;
    public static final int resIdLowerN = 2131296411;

    public static final int resIdLowerO1 = 2131297301;
    public static final int resIdLowerO0 = 2131296753;
    public static final int resIdLowerO = 2131296412;

    public static final int resIdLowerP1 = 2131297302;
    public static final int resIdLowerP0 = 2131296755;
    public static final int resIdLowerP = 2131296416;

    public static final int resIdLowerQ1 = 2131297305;
    public static final int resIdLowerQ0 = 2131296811;
    public static final int resIdLowerQ = 2131296426;

    public static final int resIdLowerR1 = 2131297307;
    public static final int resIdLowerR0 = 2131296876;
    public static final int resIdLowerR = 2131296440;

    public static final int resIdLowerS1 = 2131297308;
    public static final int resIdLowerS0 = 2131296877;
    public static final int resIdLowerS = 2131296486;

    public static final int resIdLowerT1 = 2131297319;
    public static final int resIdLowerT0 = 2131296881;
    public static final int resIdLowerT = 2131296493;

    public static final int resIdLowerU1 = 2131297328;
    public static final int resIdLowerU0 = 2131296886;
    public static final int resIdLowerU = 2131296497;

    public static final int resIdLowerV1 = 2131297344;
    public static final int resIdLowerV0 = 2131296906;
    public static final int resIdLowerV = 2131296498;

    public static final int resIdLowerW1 = 2131297345;
    public static final int resIdLowerW0 = 2131296996;
    public static final int resIdLowerW = 2131296499;

    public static final int resIdLowerX1 = 2131297346;
    public static final int resIdLowerX0 = 2131297001;
    public static final int resIdLowerX = 2131296564;

    public static final int resIdLowerY1 = 2131297347;
    public static final int resIdLowerY0 = 2131297002;
    public static final int resIdLowerY = 2131296565;

    public static final int resIdLowerZ1 = 2131297348;
    public static final int resIdLowerZ0 = 2131297004;
    /**
     * Because these are primitive constants, code that compares against them in a switch statement
     * can use them directly as case labels.
     */
    public static final int resIdLowerZ = 2131296566;
}
