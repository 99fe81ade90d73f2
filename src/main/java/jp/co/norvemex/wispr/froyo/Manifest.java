/*
 * Declares the custom permission name as a string constant the rest of the program can reference.
 */
package jp.co.norvemex.wispr.froyo;

public final class Manifest {
    public static final class permission {
        public static final String USE_SBM_WISPR=
                "jp.co.sharp.android.WISPr.permission.USE_SBM_WISPR";
    }
}
