/*
 * Builds an app fingerprint string from the installed APK. It opens the APK as a zip, joins the
 * CRCs of its asset and dex entries in name order, and appends a hash of the signing certificate's
 * public key. It then hashes that whole string with SHA-1 behind a fixed prefix. Both helpers read
 * the same open ZipFile, so they must run before it is closed. A failing helper contributes an
 * empty string, while a failed package lookup or zip open returns null.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanravo.storage.LanravoPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Fingerprint
{
    private static final String HEADER = "$android$v0$";
    public static final String TAG = "FINGERPRINT";

    public static String fingerprint(Context context) {

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // publicSourceDir is the path of the installed APK, which is read here as a zip
            // archive.
            ZipFile zip = new ZipFile(packageInfo.applicationInfo.publicSourceDir);

            boolean logging = LanravoPreferences.instance(context).replayBetaEnabled();

            String checksum = checksum(zip,logging);
            // The checksum part comes first and the certificate hash second, so swapping these
            // calls changes the fingerprint.
            String msg = checksum + certificate(zip);
            zip.close();
            // SHA1 yields 40 hex characters, which are appended to HEADER.
            msg = HEADER + SHA1(msg.getBytes());

            if(logging){
                ContraUtils.log(TAG,"d", "Fingerprint Checksum: " + checksum);
                ContraUtils.log(TAG,"d", "Fingerprint: " + msg);
            }

            return msg;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String checksum(ZipFile zip, final Boolean logging) {
        try {
            // Sorting by name makes the CRC sequence independent of the archive's entry order.
            Comparator<ZipEntry> compareZip = new Comparator<ZipEntry>() {
                @Override
                public int compare(ZipEntry f1, ZipEntry f2) {
                    return f1.getName().compareTo(f2.getName());
                }
            };

            Enumeration<? extends ZipEntry> zipIter = zip.entries();
            ArrayList<ZipEntry> entries = new ArrayList<ZipEntry>();

            while (zipIter.hasMoreElements()) {
                entries.add(zipIter.nextElement());
            }

            Collections.sort(entries, compareZip);

            Iterator<ZipEntry> iter = entries.iterator();
            String msg = "";
            while (iter.hasNext()) {
                ZipEntry entry = iter.next();

                String entryName = entry.getName();
                // Keeps only names containing "assets/" or ".dex" anywhere. For example,
                // "classes.dex" and "assets/a.png" are kept, but "res/x.xml" is skipped.
                if((!entryName.contains("assets/")) && (!entryName.contains(".dex"))){
                    continue;
                }

                if(entry.isDirectory()){
                    continue;
                }

                long crc = entry.getCrc();
                if(logging) {
                    ContraUtils.log(TAG,"d", "File: " + entry.getName() + "-" + entry.getCrc());
                }
                // Each CRC is prefixed with "-", so CRCs 12 and 34 build "-12-34".
                msg = msg + "-" + String.valueOf(crc);
            }

            // Drops the leading dash, turning "-12-34" into "12-34". With no matching entries, the
            // string stays empty.
            msg = msg.length()>0?msg.substring(1):msg;

            return msg;
        } catch (Exception e) {
            ContraUtils.log(TAG,"d", "Could not open file at: " + zip);
            return "";
        }
    }

    private static String certificate(ZipFile zipFile) {
        InputStream inputStream = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // The certificate is read only from this fixed entry name. Any exception on the way
            // makes the method return "".
            ZipEntry entry = zipFile.getEntry("META-INF/CERT.RSA");
            inputStream = zipFile.getInputStream(entry);
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inputStream);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The encoded key is digested once here, and SHA1 digests that digest again. The
            // result is hex of SHA-1 applied twice.
            byte[] publicKey = md.digest(cert.getPublicKey().getEncoded());
            return SHA1(publicKey);
        } catch (Exception e) {
            ContraUtils.log("Fingerprint", "e", e, "Could not get certificate");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ContraUtils.log("Fingerprint", "e", e, "Could not close stream");
                }
            }
        }
        return "";
    }    

    private static String SHA1(byte[] message) {
        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(message);
            byte[] sha1hash = md.digest();
            hash = "";
            for (int i = 0; i < sha1hash.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
                // example, byte 0x05 becomes "105", which gives "05".
                hash += Integer.toString((sha1hash[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            hash = "";
        }
        return hash;
    }
}
