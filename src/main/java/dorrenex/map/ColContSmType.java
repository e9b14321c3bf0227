/*
 * Translates between short column-content codes and the ContentType values of the garvavel
 * library, in both directions. The two switches mirror each other, so each constant here maps to a
 * ContentType that fromContentType maps back to the same constant, for example PID to TreePid and
 * back to PID. The class holds no state, and the methods can be called in any order.
 */
package dorrenex.map;

import garvavel.ContentType;

public enum ColContSmType {
    /**
     * The names are column-content codes that must keep their one-to-one pairing with ContentType.
     * Adding a constant needs a case in both switches, or its round trip yields null.
     */
    I, F, C, S, SU, ST, CU, CT, MU, MT, P, Q, A, PIC, SND, VDO, PID, IDA, LVL, NOA, NO, NM, NMA, END;

    /**
     * Picks the ContentType with a switch on this constant. Each of the 24 constants has a case.
     */
    public ContentType toContentType() {
        switch (this) {
            case I:
                return ContentType.Identity;
            case F:
                return ContentType.Factory;
            case C:
                return ContentType.Category;
            case S:
                return ContentType.State;
            case SU:
                return ContentType.StateUser;
            case ST:
                return ContentType.StateTime;
            case CU:
                return ContentType.CreateUser;
            case CT:
                return ContentType.CreateTime;
            case MU:
                return ContentType.ModifyUser;
            case MT:
                return ContentType.ModifyTime;
            case P:
                return ContentType.Price;
            case Q:
                return ContentType.Quantity;
            case A:
                return ContentType.Amount;
            case PIC:
                return ContentType.Picture;
            case SND:
                return ContentType.Sound;
            case VDO:
                return ContentType.Video;
            case PID:
                return ContentType.TreePid;
            case IDA:
                return ContentType.TreeIdA;
            case LVL:
                return ContentType.TreeLvl;
            case NOA:
                return ContentType.TreeNoA;
            case NO:
                return ContentType.Code;
            case NM:
                return ContentType.Name;
            case NMA:
                return ContentType.TreeNmA;
            case END:
                return ContentType.TreeEnd;
        }
        // Java requires a return after a switch statement with no default. Because every constant
        // has a case, a constant of this enum does not reach it.
        return null;
    }

    public static ColContSmType fromContentType(ContentType ct) {
        // A null argument returns null here, because switching on a null enum would throw a
        // NullPointerException.
        if (ct == null)
            return null;

        // Cases are listed for exactly the ContentType values produced by toContentType.
        switch (ct) {
            case Identity:
                return I;
            case Factory:
                return F;
            case Category:
                return C;
            case State:
                return S;
            case StateUser:
                return SU;
            case StateTime:
                return ST;
            case CreateUser:
                return CU;
            case CreateTime:
                return CT;
            case ModifyUser:
                return MU;
            case ModifyTime:
                return MT;
            case Price:
                return P;
            case Quantity:
                return Q;
            case Amount:
                return A;
            case Picture:
                return PIC;
            case Sound:
                return SND;
            case Video:
                return VDO;
            case TreePid:
                return PID;
            case TreeLvl:
                return LVL;
            case TreeNoA:
                return NOA;
            case TreeIdA:
                return IDA;
            case Code:
                return NO;
            case Name:
                return NM;
            case TreeNmA:
                return NMA;
            case TreeEnd:
                return END;
        }
        // Any ContentType value without a case above falls through to here and gets null, so
        // callers must handle a missing code.
        return null;
    }
}
