/*
 * Holds 85 public static int IDs in an abstract holder, all filled by one static initializer when
 * the class is first initialized. The fields form four families: plain uppercase letters,
 * uppercase letters with a 0 suffix for A to G only, plain lowercase letters, and lowercase
 * letters with a 0 suffix. None is final, so none is a compile-time constant: every reader fetches
 * the current value at runtime, and any code may reassign one. No field reads another, so the
 * assignment order in the initializer has no effect on the values.
 */
package app.resource;

/**
 * Being abstract, the class cannot be instantiated directly; it has no instance members, only
 * static fields.
 */
public abstract class ResourceIds
{
    /**
     * Only A to G also have a 0-suffixed twin; from H on, each uppercase letter has a single
     * field.
     */
    public static int idA;
    public static int idA0;
    public static int idB;
    public static int idB0;
    public static int idC;
    public static int idC0;
    public static int idD;
    public static int idD0;
    public static int idE;
    public static int idE0;
    public static int idF;
    public static int idF0;
    public static int idG;
    public static int idG0;
    public static int idH;
    public static int idI;
    public static int idJ;
    public static int idK;
    public static int idL;
    /**
     * Every lowercase letter has both a plain and a 0-suffixed field, 52 fields in all.
     */
    public static int idLowerA;
    public static int idLowerA0;
    public static int idLowerB;
    public static int idLowerB0;
    public static int idLowerC;
    public static int idLowerC0;
    public static int idLowerD;
    public static int idLowerD0;
    public static int idLowerE;
    public static int idLowerE0;
    public static int idLowerF;
    public static int idLowerF0;
    public static int idLowerG;
    public static int idLowerG0;
    public static int idLowerH;
    public static int idLowerH0;
    public static int idLowerI;
    public static int idLowerI0;
    public static int idLowerJ;
    public static int idLowerJ0;
    public static int idLowerK;
    public static int idLowerK0;
    public static int idLowerL;
    public static int idLowerL0;
    public static int idLowerM;
    public static int idLowerM0;
    public static int idLowerN;
    public static int idLowerN0;
    public static int idLowerO;
    public static int idLowerO0;
    public static int idLowerP;
    public static int idLowerP0;
    public static int idLowerQ;
    public static int idLowerQ0;
    public static int idLowerR;
    public static int idLowerR0;
    public static int idLowerS;
    public static int idLowerS0;
    public static int idLowerT;
    public static int idLowerT0;
    public static int idLowerU;
    public static int idLowerU0;
    public static int idLowerV;
    public static int idLowerV0;
    public static int idLowerW;
    public static int idLowerW0;
    public static int idLowerX;
    public static int idLowerX0;
    public static int idLowerY;
    public static int idLowerY0;
    public static int idLowerZ;
    public static int idLowerZ0;
    public static int idM;
    public static int idN;
    public static int idO;
    public static int idP;
    public static int idQ;
    public static int idS;
    public static int idT;
    public static int idU;
    public static int idV;
    public static int idW;
    public static int idX;
    public static int idY;
    public static int idZ;
    /**
     * Declared after idZ, out of alphabetical order, yet assigned between idQ and idS in the
     * initializer.
     */
    public static int idR;
    
    static {
        // Assigns each of the 85 fields exactly once, and no two fields receive the same value.
        ResourceIds.idA = 2131361965;
        // The 0-suffixed uppercase values grow unevenly, from 2131362023 for idA0 to 2131362407
        // for idG0, and all lie above every lowercase 0-suffixed value.
        ResourceIds.idA0 = 2131362023;
        ResourceIds.idB = 2131361966;
        ResourceIds.idB0 = 2131362024;
        ResourceIds.idC = 2131361967;
        ResourceIds.idC0 = 2131362056;
        ResourceIds.idD = 2131361968;
        ResourceIds.idD0 = 2131362168;
        ResourceIds.idE = 2131361969;
        ResourceIds.idE0 = 2131362356;
        ResourceIds.idF = 2131361970;
        ResourceIds.idF0 = 2131362357;
        ResourceIds.idG = 2131361972;
        ResourceIds.idG0 = 2131362407;
        ResourceIds.idH = 2131361973;
        ResourceIds.idI = 2131361974;
        ResourceIds.idJ = 2131361975;
        ResourceIds.idK = 2131361976;
        ResourceIds.idL = 2131361977;
        ResourceIds.idM = 2131361978;
        ResourceIds.idN = 2131361979;
        // Spacing is uneven: idN is 2131361979 but idO is 2131361981, so an ID cannot be computed
        // from a neighbour by a fixed offset.
        ResourceIds.idO = 2131361981;
        ResourceIds.idP = 2131361982;
        ResourceIds.idQ = 2131361983;
        ResourceIds.idR = 2131361984;
        ResourceIds.idS = 2131361985;
        ResourceIds.idT = 2131361986;
        ResourceIds.idU = 2131361987;
        ResourceIds.idV = 2131361988;
        ResourceIds.idW = 2131361990;
        ResourceIds.idX = 2131361991;
        ResourceIds.idY = 2131361992;
        ResourceIds.idZ = 2131361993;
        // Plain lowercase values run from 2131361936 to 2131361964, wholly below the plain
        // uppercase run that starts at 2131361965 for idA.
        ResourceIds.idLowerA = 2131361936;
        // Each 0-suffixed lowercase value lies between 2131361994 and 2131362022, just above idZ
        // at 2131361993.
        ResourceIds.idLowerA0 = 2131361994;
        ResourceIds.idLowerB = 2131361937;
        ResourceIds.idLowerB0 = 2131361995;
        ResourceIds.idLowerC = 2131361938;
        ResourceIds.idLowerC0 = 2131361996;
        ResourceIds.idLowerD = 2131361939;
        ResourceIds.idLowerD0 = 2131361997;
        ResourceIds.idLowerE = 2131361940;
        ResourceIds.idLowerE0 = 2131361999;
        ResourceIds.idLowerF = 2131361941;
        ResourceIds.idLowerF0 = 2131362000;
        ResourceIds.idLowerG = 2131361942;
        ResourceIds.idLowerG0 = 2131362001;
        ResourceIds.idLowerH = 2131361943;
        ResourceIds.idLowerH0 = 2131362002;
        ResourceIds.idLowerI = 2131361945;
        ResourceIds.idLowerI0 = 2131362003;
        ResourceIds.idLowerJ = 2131361946;
        ResourceIds.idLowerJ0 = 2131362004;
        ResourceIds.idLowerK = 2131361947;
        ResourceIds.idLowerK0 = 2131362005;
        ResourceIds.idLowerL = 2131361948;
        ResourceIds.idLowerL0 = 2131362006;
        ResourceIds.idLowerM = 2131361949;
        ResourceIds.idLowerM0 = 2131362008;
        ResourceIds.idLowerN = 2131361950;
        ResourceIds.idLowerN0 = 2131362009;
        ResourceIds.idLowerO = 2131361951;
        ResourceIds.idLowerO0 = 2131362010;
        ResourceIds.idLowerP = 2131361952;
        ResourceIds.idLowerP0 = 2131362011;
        ResourceIds.idLowerQ = 2131361954;
        ResourceIds.idLowerQ0 = 2131362012;
        ResourceIds.idLowerR = 2131361955;
        ResourceIds.idLowerR0 = 2131362013;
        ResourceIds.idLowerS = 2131361956;
        ResourceIds.idLowerS0 = 2131362014;
        ResourceIds.idLowerT = 2131361957;
        ResourceIds.idLowerT0 = 2131362015;
        ResourceIds.idLowerU = 2131361958;
        ResourceIds.idLowerU0 = 2131362017;
        ResourceIds.idLowerV = 2131361959;
        ResourceIds.idLowerV0 = 2131362018;
        ResourceIds.idLowerW = 2131361960;
        ResourceIds.idLowerW0 = 2131362019;
        ResourceIds.idLowerX = 2131361961;
        ResourceIds.idLowerX0 = 2131362020;
        ResourceIds.idLowerY = 2131361963;
        ResourceIds.idLowerY0 = 2131362021;
        ResourceIds.idLowerZ = 2131361964;
        // idLowerZ0 takes 2131362022, the top of the lowercase 0-suffixed run and one below idA0.
        ResourceIds.idLowerZ0 = 2131362022;
    }
}
