/*
 * Stores app data on disk in encrypted form, reads it back, and offers file-system helpers for
 * copying, moving, deleting and unzipping. Text and image bytes both pass through encrypt or
 * decrypt, which share one AES/CBC setup keyed by a SHA-256 hash of a password built from the
 * app's package name and the device's ANDROID_ID. Ciphertext is kept Base64-encoded, so a file can
 * only be read back under the same device id and package name. Failures are printed and swallowed,
 * and the result becomes an empty string or null. readEncryptedDataFromLocalFile relies on that
 * empty result to detect clear-text files and re-save them encrypted.
 */
package com.melvarex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.mozzo.MozzoFileProxy;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileProxy {
    public static boolean DEBUG_LOG_ENABLED = false;
    /**
     * PKCS7 padding rounds the ciphertext up to the next 16-byte block and always adds at least
     * one byte: 5 bytes of input give 16, and 16 bytes give 32.
     */
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String CHARSET = "UTF-8";
    /**
     * encrypt and decrypt both use this same 16-byte IV; changing it would make every file written
     * before unreadable.
     */
    private static final byte[] ivBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * AES key derived from the SHA-256 hash of the password bytes
     */
    private static SecretKeySpec generateKey()
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the password length.
        final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] bytes = getPasswordBytes();
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();

        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        return secretKeySpec;
    }

    /**
     * Password built from
     * + package name parts
     * + android id
     */
    private static byte[] getPasswordBytes() throws UnsupportedEncodingException {
        String packageName = GenericMagDataHolder.getSharedInstance()
                .getPackageName();

        // The key depends on this id and on the package name, so if either changes, files
        // encrypted before can no longer be decrypted.
        String androidId = Settings.Secure.getString(GenericMagDataHolder.getSharedInstance()
                .getContentResolver(), Settings.Secure.ANDROID_ID);

        // The name is split on dots; a package name with no dot fails on packageNameParts[1] with
        // ArrayIndexOutOfBoundsException.
        String[] packageNameParts = packageName.split("\\.");
        String part1 = packageNameParts[0];
        String part2 = packageNameParts[1];
        String part3 = androidId;
        // With only two parts the ANDROID_ID fills the third slot; with more than three parts,
        // everything after the third is ignored.
        if (packageNameParts.length > 2) {
            part3 = packageNameParts[2];
        }

        // Example: package a.b.c gives "c|examplepub103|b|<id>|a", while package a.b gives
        // "<id>|examplepub103|b|<id>|a", so the id appears twice.
        String password = String.format("%s|%s|%s|%s|%s", part3, "examplepub103", part2, androidId, part1);

        return password.getBytes("UTF8");
    }

    /**
     * Encryption and writing both run on the background thread, and the method returns before the
     * file is written.
     */
    public static void saveEncyptedDataInLocalFileAsynchronously(final String filePath, final String fileName, final String clearMessage) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveDataToLocalFile(filePath, fileName, encryptText(clearMessage));
                return null;
            }
        };
        // One save after the other, so an older state of the same file can't be written over a newer one.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    /**
     * Encrypts and writes on the calling thread; if encryption fails, the file is still written,
     * holding an empty string.
     */
    public static void saveEncyptedDataInLocalFile(String localStoragePath, String fileName, String dataToSave) {
        saveDataToLocalFile(localStoragePath, fileName, encryptText(dataToSave));
    }

    /**
     * Compresses the bitmap as JPEG at quality 50, encrypts the bytes and writes their Base64
     * form, which readEncryptedBitmapFromFile decodes. The destination is opened, and so created
     * or truncated, before compression starts.
     */
    public static void saveEncyptedBitmapToFile(Bitmap bitmap, File dstFile) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstFile));
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);

            byte[] fileBytes = encryptBytes(out.toByteArray());
            bos.write(fileBytes);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns single-line Base64 (NO_WRAP), so readDataFromLocalFile, which joins lines, gets the
     * text back unchanged; returns an empty string on any failure.
     */
    public static String encryptText(String text) {
        String base64code = "";
        try {
            base64code = Base64.encodeToString(encrypt(text.getBytes(CHARSET)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64code;
    }

    /**
     * Unlike encryptText, this Base64 output omits the trailing '=' padding, so 16 ciphertext
     * bytes become 22 characters instead of 24. Because NO_WRAP is not set, long output is also
     * split into lines. decryptBytes must decode with the same flag. Returns null on failure.
     */
    private static byte[] encryptBytes(byte[] data) {
        byte[] base64code = null;
        try {
            base64code = Base64.encode(encrypt(data), Base64.NO_PADDING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64code;
    }

    private static byte[] encrypt(byte[] data)
            throws NoSuchAlgorithmException,
            UnsupportedEncodingException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {
        // The key is rebuilt on every call, so each encryption reads the package name and
        // ANDROID_ID again.
        final SecretKeySpec key = generateKey();
        final Cipher cipher = Cipher.getInstance(AES_MODE);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        // doFinal processes the whole input in one call, so the full plaintext and ciphertext are
        // held in memory together.
        byte[] cipherText = cipher.doFinal(data);

        return cipherText;
    }

    /**
     * Creates any missing parent directories, then overwrites an existing file; an IOException is
     * printed and the write is abandoned.
     */
    private static void saveDataToLocalFile(String filePath, String fileName, String dataToSave) {
        try {
            File parentDirectory = new File(filePath);
            if (!parentDirectory.exists()) {
                parentDirectory.mkdirs();
            }
            FileWriter file = new FileWriter(filePath + File.separatorChar + fileName);
            file.write(dataToSave);
            file.flush();
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readEncryptedDataFromLocalFile(String filePath, String fileName) throws IOException {
        // A missing file throws FileNotFoundException to the caller before any decryption is
        // tried.
        String cryptedString = readDataFromLocalFile(filePath, fileName);
        String decryptedString = decryptText(cryptedString);
        // Content could not be decrypted: treat it as clear text and store it encrypted
        if (TextUtils.isEmpty(decryptedString)) {
            // decryptText yields an empty string on any failure. The re-save is queued on the
            // serial executor and the raw content is returned at once. An empty file also takes
            // this branch, and its empty content is saved back encrypted.
            saveEncyptedDataInLocalFileAsynchronously(filePath, fileName, cryptedString);
            return cryptedString;
        }
        return decryptedString;
    }

    public static Bitmap readEncryptedBitmapFromFile(File srcFile) {
        Bitmap decryptBitmap = null;
        // The buffer is sized from the file length. A null result from decryptBytes, or bytes that
        // BitmapFactory cannot decode, give a null bitmap.
        byte[] fileData = new byte[(int) srcFile.length()];
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(srcFile);

            fileInputStream.read(fileData);
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] decryptFile = decryptBytes(fileData);
        if (null != decryptFile) {
            decryptBitmap = BitmapFactory.decodeByteArray(decryptFile, 0, decryptFile.length);
        }
        return decryptBitmap;
    }

    /**
     * Reverses encryptText by decoding the Base64 with NO_WRAP and then decrypting. A wrong key,
     * bad padding or malformed Base64 all end as an empty string rather than an exception.
     */
    static String decryptText(String base64EncodedCipherText) {
        String decodedString = "";
        try {
            byte[] decodedCipherText = Base64.decode(base64EncodedCipherText, Base64.NO_WRAP);
            byte[] decryptedByte = decrypt(decodedCipherText);

            decodedString = new String(decryptedByte, CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedString;
    }

    private static byte[] decryptBytes(byte[] data) {
        byte[] decryptData;
        byte[] decodedCipher;
        decryptData = null;
        try {
            // Decodes with the same NO_PADDING flag that encryptBytes used.
            decodedCipher = Base64.decode(data, Base64.NO_PADDING);
            decryptData = decrypt(decodedCipher);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptData;
    }

    private static byte[] decrypt(byte[] decodedCipher)
            throws NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            UnsupportedEncodingException {
        // Must build the same key, mode and IV as encrypt; with any difference, doFinal usually
        // throws BadPaddingException.
        final SecretKeySpec key = generateKey();
        final Cipher cipher = Cipher.getInstance(AES_MODE);
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(decodedCipher);
    }

    /**
     * Returns the file content as stored, without decrypting it.
     */
    public static String readClearDataFromLocalFile(String filePath, String fileName) throws IOException {
        return readDataFromLocalFile(filePath, fileName);
    }

    private static String readDataFromLocalFile(String filePath, String fileName) throws IOException {
        StringBuffer output = new StringBuffer();
        BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath + File.separatorChar + fileName));
        String line = "";
        // readLine strips line terminators and the lines are joined with nothing between them, so
        // a file holding the lines "ab" and "cd" comes back as "abcd".
        while ((line = bufferedReader.readLine()) != null) {
            output.append(line);
        }
        String content = output.toString();
        bufferedReader.close();
        return content;
    }

    /**
     * Deletes by starting an external rm -r process. The call returns without waiting for it, so
     * the folder may still exist right afterwards, and an rm failure is not reported.
     */
    public static void deleteFolderIfExists(String folderPath) {
        File file = new File(folderPath);
        if (file.exists()) {
            final Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(new String[]{"rm", "-r", file.getAbsolutePath()});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies rather than moves: files are copied byte for byte and directories are recreated
     * recursively, but nothing under sourceLocation is deleted.
     */
    public static void moveDirectoryFromOneLocationToAnotherLocation(File sourceLocation, File targetLocation)
            throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // mkdir creates only the last path element, so the target's parent must already
                // exist.
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < sourceLocation.listFiles().length; i++) {
                // A child with the same name as the source directory itself is skipped, so when
                // copying a, the entry a/a is not copied.
                if (!TextUtils.equals(sourceLocation.getName(), children[i])) {
                    moveDirectoryFromOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]));
                }
            }
        } else {
            FileChannel src = null;
            FileChannel dst = null;
            FileInputStream input = null;
            FileOutputStream output = null;
            try {
                try {
                    input = new FileInputStream(sourceLocation);
                    output = new FileOutputStream(targetLocation);
                    src = input.getChannel();
                    dst = output.getChannel();
                    long count = 0;
                    long size = src.size();
                    // transferFrom may copy fewer bytes than asked, so the loop repeats from the
                    // new offset until all size bytes are copied; an empty file skips the loop and
                    // produces an empty target.
                    while (count < size) {
                        count += dst.transferFrom(src, count, size - count);
                    }
                } catch (Exception e) {
                    // Copy errors are printed and swallowed; only failures while closing reach the
                    // caller as IOException.
                    e.printStackTrace();
                }
            }
            finally {
                // close the channels and streams
                if (src != null) {
                    src.close();
                }
                if (input != null) {
                    input.close();
                }
                if (dst != null) {
                    dst.close();
                }
                if (output != null) {
                    output.close();
                }
            }
        }
    }

    public static void deleteFileIfExists(String filePath, String filename) {
        File file = new File(filePath, filename);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes children before their parent, because File.delete fails on a non-empty directory.
     */
    public static void deleteFolderRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteFolderRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static void moveFileToFilePath(String sourceFilePath, String destinationFilePath) {
        final Runtime runtime = Runtime.getRuntime();
        try {
            // Moves by starting an external mv process, without waiting for it to finish or
            // checking its result.
            runtime.exec(new String[]{"mv", sourceFilePath, destinationFilePath});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void unzipInDir(File dir, ZipFile zip) {
        if (!dir.exists())
            dir.mkdirs();

        // Each entry is handed to MozzoFileProxy.unzipInDir in the order the archive lists it.
        Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
        while (zipFileEntries.hasMoreElements()) {
            ZipEntry elem = zipFileEntries.nextElement();
            MozzoFileProxy.unzipInDir(dir, zip, elem);
        }
    }

    /**
     * Extracts only the .zip files directly inside dir, each into a sibling folder named after it,
     * then deletes the archive; subfolders are not scanned. The filter is case-sensitive, so
     * "A.ZIP" is skipped.
     */
    public static void unzipRecursive(File dir) throws IOException {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        // list all ".zip" files
        File[] filesToUnzip = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".zip");
            }
        });
        if (filesToUnzip == null) {
            return;
        }
        // iterate on all .zip files
        for (int i = 0; i < filesToUnzip.length; ++i) {
            File tmpZip = filesToUnzip[i];
            ZipFile tmpZipFile = new ZipFile(tmpZip);
            // Unzip in a directory with the same name and without .zip extension
            File dstDir = new File(dir.getAbsolutePath() + File.separatorChar + tmpZip.getName().substring(0, tmpZip.getName().length() - 4));
            unzipInDir(dstDir, tmpZipFile);
            // The ZipFile is closed before the archive is deleted. An IOException from opening an
            // archive ends the loop and leaves the remaining archives in place.
            tmpZipFile.close();

            // delete the zipped file
            tmpZip.delete();
        }
    }
}
