package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Identifies the certificate that the app was signed with.
 */
public class SignatureHelper {
    /**
     * The hex SHA-1 of the app's first signing certificate. Throws when the app has none.
     */
    public static String getSignatureHash(Context context)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        Signature[] signatures = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        // Only the first signature counts; an empty array throws ArrayIndexOutOfBoundsException.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
        StringBuilder hash = new StringBuilder();
        for (byte b : digest) {
            // Two lowercase hex digits per byte, negative bytes unsigned: -1 gives "ff", and a
            // 20-byte SHA-1 gives 40 characters.
            hash.append(String.format("%02x", b));
        }
        return hash.toString();
    }
}
