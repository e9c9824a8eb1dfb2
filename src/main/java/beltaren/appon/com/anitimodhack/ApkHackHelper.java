package beltaren.appon.com.anitimodhack;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/**
 * This class is used to find detaiils of apk.
 */

public class ApkHackHelper {


    /**
     * This method is used to build a report of the apk signing certificate check.
     * @param context context
     * @param keyToCheck sha1 key
     * @return report of the check, fields separated by "#"
     */
    public static String checkSignature(Context context,String keyToCheck) {

        StringBuilder str  = new StringBuilder();
        try{
            if(checkSignature1(context,keyToCheck)){

                // The report starts with "0$" when the certificate matches keyToCheck or the fixed
                // fallback key, and "1$" otherwise. Readers should split on "$" before splitting
                // the rest on "#".
                str.append("0"+"$");
            }
            else if(checkSignature1(context,"EDA6413C3E3A95492114FE07CD953AD897E40D1A")){

                str.append("0"+"$");

            }else{

                str.append("1"+"$");
            }

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            // The SDK level goes first because the fields that follow differ by API level. The
            // older path writes "keyToCheck:" while API 28+ writes "KEYTOCHECK:".
            str.append("SDK:"+Build.VERSION.SDK_INT +"#");

            String sha1 = "";
            // On API 28 and above the certificate is read from signingInfo. Only the first entry
            // of the signing history is compared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Signature[] sig = info.signingInfo.getSigningCertificateHistory();
                if(sig.length>0) {
                    sha1 = getSHA1(sig[0].toByteArray());
                    str.append("KEYTOCHECK:"+keyToCheck+"#");
                    str.append("SHA1:"+sha1+"#");
                    // The match is a case-sensitive string compare. keyToCheck must be 40
                    // uppercase hex characters with no separators to match getSHA1 output.
                    if(keyToCheck.equals(sha1)){
                        str.append("VALID_APK"+"#");

                    }else{
                        str.append("IN_VALID_APK"+"#");
                    }
                }else{
                    str.append("SIGN_LEGTH_LESS"+"#");
                }

            }else{

               Signature[] signatures =  info.signatures;
               // On the older path the signatures array can be null, so "ARRAY_NULL" is reported
               // instead of throwing.
               if(signatures==null){
                   str.append("ARRAY_NULL"+"#");
               }else{

                   if(signatures.length>0){
                       sha1 = getSHA1(signatures[0].toByteArray());

                       str.append("keyToCheck:"+keyToCheck+"#");
                       str.append("SHA1:"+sha1+"#");
                       if(keyToCheck.equals(sha1)){
                           str.append("VALID_APK"+"#");

                       }else{
                           str.append("IN_VALID_APK"+"#");
                       }

                   }else{
                       str.append("SIGN_LEGTH_LESS"+"#");
                   }
               }

            }

        }catch (Throwable t){

            // Any failure ends the report here, and whatever was appended earlier is kept. A null
            // message is written as "EX:null#".
            str.append("EX:"+t.getMessage()+"#");
        }

        return str.toString();
    }

    /**
     * This method is used to verify apk.
     * @param context context
     * @param keyToCheck sha1 key
     * @return true if the signing certificate matches the key
     */
    public static boolean checkSignature1(Context context,String keyToCheck) {

        boolean isValidSign = false;
        try{
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);

            String sha1 = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Signature[] sig = info.signingInfo.getSigningCertificateHistory();
                if(sig.length>0) {
                    sha1 = getSHA1(sig[0].toByteArray());

                    if(keyToCheck.equals(sha1)){
                        isValidSign = true;

                    }
                }

            }else{

                Signature[] signatures =  info.signatures;


                if(signatures.length>0){
                    sha1 = getSHA1(signatures[0].toByteArray());

                    if(keyToCheck.equals(sha1)){
                        isValidSign = true;

                    }

                }


            }

        }catch (Throwable t){

            // Any error, including a missing certificate array, counts as an invalid signature.
            isValidSign = false;
        }

        return isValidSign;
    }

    /**
     * This method is used to get sha1 key from byte array.
     * @param input bytes array
     * @return sha1 key
     */
    public static String getSHA1(byte[] input) {
        // This returns null if the digest cannot be created, and callers then see no match.
        String sha1 = null;
        try{
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(input);
            sha1 = bytesToHex(md.digest());
        }catch (Throwable t){
            t.printStackTrace();
        }

        return sha1;
    }

    /**
     * This method is used to convert byte array to upper case hex.
     * @param in byte array
     * @return hex string
     */
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            // "%02X" prints a byte as two uppercase digits, even when negative. For example, the
            // byte -1 becomes "FF", so a 20-byte digest gives 40 characters. An empty array gives
            // "".
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

}
