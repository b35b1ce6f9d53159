/*
 * Derives a numeric activation code from a device ID string. CalcolaCodice turns the character
 * codes into two long digit strings using a repeating weight table, and itera10 folds their
 * concatenation by summing neighbouring digits until ten digits remain.
 */
package com.renlara.camera.java;

import android.util.Log;

public class LicenseUtils {

    /**
     * Returns null when the ID has five characters or fewer, or when any step throws; the
     * exception is only logged.
     */
    public static String CalcolaCodice(String id) {
        String sCodice = null;
        try {
            if (id.length() > 5) {
                int lungId = id.length();
                String sPrimaParte = "";
                String sSecondaParte = "";
                String keyAscii = "";
                int[] matrice = {1, 12, 23, 15};
                int keyArray = 0;

                // Builds a semicolon-separated list of character codes; for example "AB" gives
                // "65;66".
                for (int i = 0; i <= (lungId - 1); i++) {
                    keyAscii += (int) id.charAt(i);
                    if (i != (lungId - 1))
                        keyAscii += ";";
                }

                int tmp;
                for (int i = 0; i <= (lungId - 1); i++) {
                    // First part: each code times the weight at a cycling index into 1, 12, 23,
                    // 15, appended as decimal text; codes 65, 66 give "65" then "792".
                    tmp = Integer.parseInt(keyAscii.split(";")[i]) * matrice[keyArray];
                    sPrimaParte += tmp;
                    keyArray++;
                    if (keyArray > (matrice.length - 1)) keyArray = 0;
                }
                keyArray = 0;
                int tmp2;
                // Second part starts at the second character with the weight index reset,
                // multiplying each code by the previous one and the weight; 66 * 65 * 1 gives
                // "4290".
                for (int i = 1; i <= (lungId - 1); i++) {
                    tmp = Integer.parseInt(keyAscii.split(";")[i]);
                    tmp2 = Integer.parseInt(keyAscii.split(";")[i - 1]);
                    tmp = (tmp * tmp2 * matrice[keyArray]);
                    sSecondaParte += tmp;

                    keyArray++;
                    if (keyArray > (matrice.length - 1)) keyArray = 0;
                }

                sCodice = itera10((sPrimaParte + sSecondaParte));

            }
        } catch (Exception ex) {
            Log.d("LICENSE", ex.getMessage());
            ex.printStackTrace();
        }
        return sCodice;
    }

    public static String itera10(String sTxt){
        if(sTxt.length()>10) {
            // An odd length gets a trailing "1" so that the digits pair up.
            if(sTxt.length()%2 != 0) sTxt+="1";
            String sApp="";
            for(int i=0;i<=(sTxt.length()-2);i+=2){
                // Each digit pair is replaced by its sum in decimal, so 9 and 8 give two digits,
                // "17".
                sApp+=(Integer.parseInt(""+sTxt.charAt(i))+Integer.parseInt(""+sTxt.charAt((i+1))));
            }

            int y=0;
            // A result shorter than ten is padded with its own digits from the start; "3711"
            // becomes "3711371137".
            while(sApp.length()<10){
                sApp+=Integer.parseInt(""+ sApp.charAt(y));
                y++;
            }

            // Repeats while longer than ten; each round leaves at least ten digits, so any input
            // longer than ten ends as exactly ten digits.
            sTxt = itera10(sApp);
        }
        return sTxt;
    }

}
