/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using the UTF-8 bytes of the key
 * string and the fixed 16-byte IV. The string methods turn plaintext into bytes with the platform
 * default charset, pass them through cryptBytes, and Base64-encode the ciphertext without line
 * wraps. Decryption runs the same steps in reverse. Every failure is swallowed: the string methods
 * return "" and the byte methods return ArrayUtils.EMPTY_BYTES, so an empty result does not say
 * whether the input was empty or the key was bad.
 */
package app.ar.classify;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher
{
  /**
   * Must stay 16 bytes, the AES block size, or cipher.init throws and the caller gets an empty
   * result.
   */
  private static final byte[] IV=new byte[]{'P','L','A','C','E','H','O','L','D','E','R','_','I','V','0','1'};

  public static String encrypt(String src,String key)
  {
    return AesCipher.cryptString(src,key,Cipher.ENCRYPT_MODE);
  }
  public static String decrypt(String dst,String key)
  {
    return AesCipher.cryptString(dst,key,Cipher.DECRYPT_MODE);
  }
  public static byte[] encryptBytes(byte[] bytesArray,String key)
  {
    // bytesArray must not be null, because its length is read here before cryptBytes can check it
    // for null.
    return AesCipher.cryptBytes(bytesArray, bytesArray.length,key,Cipher.ENCRYPT_MODE);
  }
  public static byte[] decryptBytes(byte[] bytesArray,String key)
  {
    return AesCipher.cryptBytes(bytesArray, bytesArray.length,key,Cipher.DECRYPT_MODE);
  }//end -- decryptBytes(byte[] bytesArray,String key)

  private static String cryptString(String src,String key,int mode)
  {
    if(mode!=Cipher.ENCRYPT_MODE&&mode!=Cipher.DECRYPT_MODE)
      throw new IllegalArgumentException("wrong mode.");
    if(src!=null&&src.length()!=0)
    {
      try
      {
        byte[] tmpArrayByte=null;
        if(mode==Cipher.ENCRYPT_MODE) tmpArrayByte=src.getBytes();
        else if(mode==Cipher.DECRYPT_MODE) tmpArrayByte=Base64.decode(src.getBytes(),android.util.Base64.NO_WRAP);
        // Input that Base64-decodes to nothing yields "" without touching the cipher.
        if(tmpArrayByte ==null||tmpArrayByte.length==0) return "";
        //对数组进行解密或者加密，再调用android.util.Base64对数组进行解码或者编码
        tmpArrayByte=cryptBytes(tmpArrayByte, tmpArrayByte.length,key,mode);
        if(mode==Cipher.ENCRYPT_MODE) return Base64.encodeToString(tmpArrayByte,android.util.Base64.NO_WRAP);
        else if(mode==Cipher.DECRYPT_MODE) return new String(tmpArrayByte);
      } catch(Throwable throwable)
      {
        //出错时返回空字符串
      }
    }
    return "";
  }//end -- cryptString(String src,String key,int mode)

  private static byte[] cryptBytes(byte[] bytesArray,int length,String key,int mode)
  {
    if(mode!=Cipher.ENCRYPT_MODE&&mode!=Cipher.DECRYPT_MODE)
      throw new IllegalArgumentException("wrong mode.");
    if(bytesArray==null||bytesArray.length==0||length==0) return ArrayUtils.EMPTY_BYTES;
    try
    {
      // The key's UTF-8 form must be 16, 24 or 32 bytes long; any other length makes init throw,
      // and the catch turns that into an empty array.
      SecretKeySpec skeySpec=new SecretKeySpec(key.getBytes("UTF-8"),"AES");
      Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(mode,skeySpec,new IvParameterSpec(IV));
      if(cipher==null) return ArrayUtils.EMPTY_BYTES;
      return cipher.doFinal(bytesArray,0,length);
    } catch(Throwable throwable)
    {
      //出错时返回空数组
    }
    return ArrayUtils.EMPTY_BYTES;
  }//end -- cryptBytes(byte[] bytesArray,int length,String key,int mode)
}
