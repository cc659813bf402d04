/*
 * Hands out Java Cryptography Architecture engine objects (ciphers, signatures, key generators,
 * key pair generators, key agreements, MACs, key factories, algorithm parameters, digests and
 * secure random sources) to the surrounding TLS code. Most getters ask ProviderSelection first:
 * when it is active the object comes from that one named provider, otherwise from the default
 * provider order or a fixed or filtered provider set. The size-specific getters take their
 * provider name from KeySizeProviders, a map built once by probing key pair generators at each
 * listed key size. AlgorithmSelfTest probes a few algorithms once to answer isSelfTestPassed.
 * Algorithm names, log topics and message fragments are decoded at class initialization and read
 * from the strings array by index.
 */
package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import com.ibm.security.ec.NamedCurve;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

final class CryptoFactory
{
  /**
   * Read once during class initialization from PropertyReader, with true passed as the default
   * value.
   */
  static final boolean propertyFlag;
  private static Boolean cachedFlag;
  static final String firstSharedName;
  static final String secondSharedName;
  static final String thirdSharedName;
  static final String fourthSharedName;
  static final String fifthSharedName;
  static final String sixthSharedName;
  static final String seventhSharedName;
  static final String eighthSharedName;
  static final String ninthSharedName;
  static final String tenthSharedName;
  static final String eleventhSharedName;
  static final String twelfthSharedName;
  static final String thirteenthSharedName;
  static final String fourteenthSharedName;
  static final String fifteenthSharedName;
  static String mutableSharedName;
  /**
   * Lookup table for the algorithm names, log topics and message fragments used by the getters.
   * The getters reach indices 0 through 96, so the length and order of this array must stay in
   * step with every index used below.
   */
  private static final String[] strings;

  static
  {
    // Static initializers run in textual order, so this array is filled before any later step of
    // this block. Every getter that indexes it can only run after class initialization finishes.
    strings = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode("")
    };

    // Evaluated once; later changes to the underlying property are not seen by this field.
    propertyFlag = PropertyReader.getBoolean(decode(""), true);

    // Each shared name is decoded on its own and none reads another, so the order of these
    // assignments carries no meaning.
    tenthSharedName = decode("");
    ninthSharedName = decode("");
    twelfthSharedName = decode("");
    firstSharedName = decode("");
    secondSharedName = decode("");
    fifthSharedName = decode("");
    fourthSharedName = decode("");
    eighthSharedName = decode("");
    fourteenthSharedName = decode("");
    eleventhSharedName = decode("");
    thirteenthSharedName = decode("");
    seventhSharedName = decode("");
    sixthSharedName = decode("");
    thirdSharedName = decode("");
    fifteenthSharedName = decode("");
  }

  /**
   * Only static members exist, and the private constructor keeps the class from being
   * instantiated.
   */
  private CryptoFactory() {}

  // XOR-decodes an obfuscated string literal with a repeating five-value key
  private static String decode(String encoded)
  {
    // toCharArray returns a fresh array, so the loop can overwrite characters in place without
    // touching the argument.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key depends only on the position modulo 5, cycling through 75, 58, 79, 79, 27. For
      // example, index 6 gives 6 % 5 = 1 and is XORed with 58. XOR with the same key twice
      // restores the character, so the mapping is its own inverse.
      switch (i % 5) {
      case 0:
        key = 75;
        break;
      case 1:
        key = 58;
        break;
      case 2:
        key = 79;
        break;
      case 3:
        key = 79;
        break;
      default:
        key = 27;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the canonical instance, so equal decoded strings share one object.
    return new String(chars).intern();
  }

  /**
   * The first call triggers initialization of AlgorithmSelfTest, which runs its probes. Later
   * calls return the stored result without probing again.
   */
  static boolean isSelfTestPassed()
  {
    return CryptoFactory.AlgorithmSelfTest.selfTestResult;
  }

  static boolean isSupportedSizeName(String keySize)
  {
    // Takes everything from index 5 onward as a decimal number. A name whose characters from index
    // 5 are "2048" yields 2048. A shorter string throws StringIndexOutOfBoundsException, and
    // non-digits throw NumberFormatException.
    int size = Integer.parseInt(keySize.substring(5));

    return CryptoFactory.KeySizeProviders.containsKeySize(size);
  }

  /**
   * True only when the size maps to a non-null provider name. Sizes never probed and sizes whose
   * probe failed both give false.
   */
  static boolean isSupportedKeySize(Integer keySize)
  {
    return CryptoFactory.KeySizeProviders.containsKeySize(keySize);
  }

  /**
   * Returns null both for sizes missing from the map and for sizes whose probe recorded no
   * provider.
   */
  static String getProviderName(Integer keySize)
  {
    return CryptoFactory.KeySizeProviders.lookupProviderName(keySize);
  }

  /**
   * Consulted by KeySizeProviders when a probe at some key size fails, to decide whether a fixed
   * fallback provider name is recorded.
   */
  static boolean isLegacyEnabled()
  {
    return FeatureFlags.legacyEnabled;
  }

  /**
   * Pattern shared by most getters below: use the ProviderSelection provider when it is active,
   * else the default provider order. A missing configured provider becomes an unchecked
   * RuntimeException naming provider and algorithm. NoSuchPaddingException is folded into
   * NoSuchAlgorithmException, so callers handle a single checked type.
   */
  static Cipher getCipher(String alg)
    throws NoSuchAlgorithmException
  {
    try {
      Cipher cipher;
      if (ProviderSelection.isActive()) {
        cipher = Cipher.getInstance(alg, ProviderSelection.getProviderName());
      } else {
        cipher = Cipher.getInstance(alg);
      }

      // The static isOn flag is tested first, so the topic check and message concatenation only
      // run when logging is on.
      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[83]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[80] + alg + strings[81]);
      }

      return cipher;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[84] + ProviderSelection.getProviderName() + strings[82] + alg + " ", e);
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e);
    }
  }

  /**
   * Differs from getCipher only when ProviderSelection is inactive: it then asks the fixed
   * provider named by strings[87] instead of the default order, and the log line includes the
   * provider used.
   */
  static Cipher getCipherDefault(String alg)
    throws NoSuchAlgorithmException
  {
    try
    {
      Cipher cipher;
      if (ProviderSelection.isActive()) {
        cipher = Cipher.getInstance(alg, ProviderSelection.getProviderName());
      } else {
        cipher = Cipher.getInstance(alg, strings[87]);
      }

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[90]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[85] + alg + strings[86] + cipher.getProvider());
      }

      return cipher;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[88] + ProviderSelection.getProviderName() + strings[89] + alg + " ", e);
    } catch (NoSuchPaddingException e) {
      throw new NoSuchAlgorithmException(e);
    }
  }

  /**
   * Same selection rule as getCipher. Signature lookup has no padding case, so only the provider
   * failure is translated.
   */
  static Signature getSignature(String sigAlg)
    throws NoSuchAlgorithmException
  {
    try
    {
      Signature sig;
      if (ProviderSelection.isActive()) {
        sig = Signature.getInstance(sigAlg, ProviderSelection.getProviderName());
      } else {
        sig = Signature.getInstance(sigAlg);
      }

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[56]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[57] + sigAlg + strings[55]);
      }

      return sig;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[58] + ProviderSelection.getProviderName() + strings[54] + sigAlg + " ", e);
    }
  }

  // Tries only the installed providers whose names match one of the accepted names
  private static KeyGenerator findKeyGenerator(String alg)
    throws NoSuchAlgorithmException
  {
    // Search that ignores every installed provider except four accepted names, used when the
    // default order must not pick an arbitrary provider.
    if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[32]))) {
      com.ibm.jsse2.SSLLogger.fine(strings[35] + alg + "");
    }

    KeyGenerator keyGenerator = null;
    Provider[] providers = Security.getProviders();
    // Security.getProviders returns providers in preference order, so the first accepted provider
    // able to supply the algorithm wins.
    for (int i = 0; i < providers.length; i++) {
      String provname = providers[i].getName();

      // Names are compared case-insensitively against four fixed entries; other providers are
      // skipped without being asked.
      if (!((strings[33].equalsIgnoreCase(provname)) || (strings[36].equalsIgnoreCase(provname)) || (strings[37].equalsIgnoreCase(provname)) || (strings[34].equalsIgnoreCase(provname))))
        continue;
      // Any failure from an accepted provider is swallowed so the loop moves on to the next
      // accepted one.
      try
      {
        keyGenerator = KeyGenerator.getInstance(alg, provname);
        break;
      } catch (Exception e) {
      }
    }
    // Reached when no accepted provider is installed or none of them supports the algorithm,
    // including the case of no providers at all.
    if (keyGenerator == null) {
      throw new NoSuchAlgorithmException(alg);
    }
    return keyGenerator;
  }

  /**
   * Three routes: the ProviderSelection provider when active; the filtered search for one specific
   * algorithm; otherwise the default provider order.
   */
  static KeyGenerator getKeyGenerator(String alg)
    throws NoSuchAlgorithmException
  {
    KeyGenerator keyGenerator;
    try {
      if (ProviderSelection.isActive()) {
        keyGenerator = KeyGenerator.getInstance(alg, ProviderSelection.getProviderName());

        if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[29]))) {
          com.ibm.jsse2.SSLLogger.fine(strings[28] + alg + strings[23]);
        }

      }
      else if (alg.equalsIgnoreCase(strings[22]))
      {
        // Only the algorithm named by strings[22], matched case-insensitively, goes through the
        // filtered provider search.
        keyGenerator = findKeyGenerator(alg);
      } else {
        keyGenerator = KeyGenerator.getInstance(alg);
      }

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[27]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[30] + alg + strings[25]);
      }

      return keyGenerator;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[24] + ProviderSelection.getProviderName() + strings[26] + alg + " ", e);
    }
  }

  /**
   * Unlike getKeyGenerator, every algorithm goes through the filtered search when
   * ProviderSelection is inactive, and the log line records which provider was chosen.
   */
  static KeyGenerator getKeyGeneratorForProvider(String alg)
    throws NoSuchAlgorithmException
  {
    KeyGenerator keyGenerator;
    try
    {
      if (ProviderSelection.isActive()) {
        keyGenerator = KeyGenerator.getInstance(alg, ProviderSelection.getProviderName());
      }
      else keyGenerator = findKeyGenerator(alg);

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[1]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[2] + alg + strings[4] + keyGenerator.getProvider());
      }

      return keyGenerator;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[3] + ProviderSelection.getProviderName() + strings[0] + alg + " ", e);
    }
  }

  /**
   * Same selection rule as getCipher, for key pair generators.
   */
  static KeyPairGenerator getKeyPairGenerator(String alg)
    throws NoSuchAlgorithmException
  {
    try
    {
      KeyPairGenerator keyPairGenerator;
      if (ProviderSelection.isActive()) {
        keyPairGenerator = KeyPairGenerator.getInstance(alg, ProviderSelection.getProviderName());
      }
      else keyPairGenerator = KeyPairGenerator.getInstance(alg);

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[8]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[5] + alg + strings[6]);
      }

      return keyPairGenerator;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[9] + ProviderSelection.getProviderName() + strings[7] + alg + " ", e);
    }
  }

  /**
   * Ignores ProviderSelection and uses the provider recorded for keySize. Callers should first
   * confirm the size with isSupportedKeySize; otherwise the name is null, and the JCA getInstance
   * rejects a null provider name with IllegalArgumentException.
   */
  static KeyPairGenerator getKeyPairGeneratorForSize(String alg, int keySize)
    throws NoSuchAlgorithmException
  {
    // Declared outside the try so the catch block can include the provider name in its message.
    String providerName = null;
    try {
      providerName = getProviderName(Integer.valueOf(keySize));
      return KeyPairGenerator.getInstance(alg, providerName);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[44] + providerName + strings[45] + alg + " ", e);
    }
  }

  /**
   * Same selection rule as getCipher, with the chosen provider added to the log line.
   */
  static KeyAgreement getKeyAgreement(String alg)
    throws NoSuchAlgorithmException
  {
    try
    {
      KeyAgreement keyAgr;
      if (ProviderSelection.isActive()) {
        keyAgr = KeyAgreement.getInstance(alg, ProviderSelection.getProviderName());
      }
      else keyAgr = KeyAgreement.getInstance(alg);
      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[59]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[60] + alg + strings[63] + keyAgr.getProvider());
      }

      return keyAgr;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[62] + ProviderSelection.getProviderName() + strings[61] + alg + " ", e);
    }
  }

  /**
   * Like getKeyPairGeneratorForSize, this bypasses ProviderSelection and needs a key size with a
   * recorded provider.
   */
  static KeyAgreement getKeyAgreementForSize(String alg, int keySize)
    throws NoSuchAlgorithmException
  {
    String providerName = null;
    try {
      providerName = getProviderName(Integer.valueOf(keySize));
      return KeyAgreement.getInstance(alg, providerName);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[11] + providerName + strings[10] + alg + " ", e);
    }
  }

  /**
   * Same selection rule as getCipher, for MAC engines.
   */
  static Mac getMac(String alg)
    throws NoSuchAlgorithmException
  {
    try
    {
      Mac mac;
      if (ProviderSelection.isActive()) {
        mac = Mac.getInstance(alg, ProviderSelection.getProviderName());
      }
      else mac = Mac.getInstance(alg);

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[39]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[42] + alg + strings[41]);
      }

      return mac;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[40] + ProviderSelection.getProviderName() + strings[43] + alg + " ", e);
    }
  }

  /**
   * Same selection rule as getCipher, with the chosen provider logged.
   */
  static KeyFactory getKeyFactory(String alg)
    throws NoSuchAlgorithmException
  {
    try
    {
      KeyFactory keyFactory;
      if (ProviderSelection.isActive()) {
        keyFactory = KeyFactory.getInstance(alg, ProviderSelection.getProviderName());
      }
      else keyFactory = KeyFactory.getInstance(alg);

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[92]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[94] + alg + strings[96] + keyFactory.getProvider());
      }

      return keyFactory;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[93] + ProviderSelection.getProviderName() + strings[95] + alg + " ", e);
    }
  }

  /**
   * Takes the provider recorded for keySize and bypasses ProviderSelection; the same precondition
   * as getKeyPairGeneratorForSize applies.
   */
  static KeyFactory getKeyFactoryForSize(String alg, int keySize)
    throws NoSuchAlgorithmException
  {
    try
    {
      KeyFactory keyFactory = KeyFactory.getInstance(alg, getProviderName(Integer.valueOf(keySize)));

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[17]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[20] + alg + strings[18] + keyFactory.getProvider());
      }

      return keyFactory;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[21] + ProviderSelection.getProviderName() + strings[19] + alg + " ", e);
    }
  }

  /**
   * Same selection rule as getCipher, for parameter objects.
   */
  static AlgorithmParameters getAlgorithmParameters(String alg)
    throws NoSuchAlgorithmException
  {
    try
    {
      AlgorithmParameters algParams;
      if (ProviderSelection.isActive()) {
        algParams = AlgorithmParameters.getInstance(alg, ProviderSelection.getProviderName());
      }
      else algParams = AlgorithmParameters.getInstance(alg);

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[15]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[14] + alg + strings[13] + algParams.getProvider());
      }

      return algParams;
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[16] + ProviderSelection.getProviderName() + strings[12] + alg + " ", e);
    }
  }

  /**
   * Delegates with the fixed algorithm entry strings[31]; failures surface as unchecked exceptions
   * from getMessageDigest.
   */
  static MessageDigest getMd5Digest()
  {
    return getMessageDigest(strings[31]);
  }

  /**
   * Delegates with the fixed algorithm entry strings[91], with the same unchecked failure
   * behaviour.
   */
  static MessageDigest getSha1Digest()
  {
    return getMessageDigest(strings[91]);
  }

  /**
   * Unlike the other getters, a missing algorithm is also turned into a RuntimeException, so this
   * method declares no checked exception.
   */
  static MessageDigest getMessageDigest(String alg)
  {
    try
    {
      MessageDigest md;
      if (ProviderSelection.isActive()) {
        md = MessageDigest.getInstance(alg, ProviderSelection.getProviderName());
      }
      else md = MessageDigest.getInstance(alg);

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[51]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[49] + alg + strings[52] + md.getProvider());
      }

      return md;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(strings[50] + alg + strings[53], e);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[46] + alg + strings[47] + ProviderSelection.getProviderName() + strings[48], e);
    }
  }

  /**
   * The size is the bit length of the modulus. A modulus whose highest set bit is bit 2047 gives
   * 2048. Keys that are not RSAPublicKey instances are converted through getRsaPublicKeySpec
   * first.
   */
  static int getKeySize(PublicKey pubKey)
  {
    BigInteger modulus;
    if ((pubKey instanceof RSAPublicKey))
    {
      modulus = ((RSAPublicKey)pubKey).getModulus();
    }
    else modulus = getRsaPublicKeySpec(pubKey).getModulus();

    return modulus.bitLength();
  }

  /**
   * RSAPublicKey instances are copied into a spec directly. Any other key is converted by a key
   * factory chosen with the usual ProviderSelection rule.
   */
  static RSAPublicKeySpec getRsaPublicKeySpec(PublicKey key)
  {
    RSAPublicKeySpec publicKeySpec;
    if ((key instanceof RSAPublicKey))
    {
      RSAPublicKey rsaKey = (RSAPublicKey)key;
      publicKeySpec = new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent());
    }
    else
    {
      try
      {
        KeyFactory keyFactory;
        if (ProviderSelection.isActive()) {
          keyFactory = KeyFactory.getInstance(strings[74], ProviderSelection.getProviderName());
        }
        else {
          keyFactory = KeyFactory.getInstance(strings[77]);
        }

        if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[78]))) {
          com.ibm.jsse2.SSLLogger.fine(strings[79] + keyFactory.getProvider());
        }

        // Conversion fails for keys the factory cannot express as an RSA public spec; that failure
        // is wrapped by the general catch below.
        publicKeySpec = keyFactory.getKeySpec(key, RSAPublicKeySpec.class);
      }
      catch (NoSuchProviderException e)
      {
        throw new RuntimeException(strings[75] + ProviderSelection.getProviderName() + strings[76], e);
      }
      catch (Exception e) {
        // Every other failure, checked or not, is rethrown unchecked, so callers of getKeySize
        // never see a checked exception.
        throw new RuntimeException(e);
      }
    }

    return publicKeySpec;
  }

  /**
   * The elliptic-curve helpers delegate to the NamedCurve and ECParameters classes, keeping those
   * dependencies in this one class.
   */
  static ECParameterSpec getEcParameterSpec(String curveName)
  {
    return NamedCurve.getECParameterSpec(curveName);
  }

  static String getCurveName(ECParameterSpec ecSpec)
  {
    return ECParameters.getCurveName(ecSpec);
  }

  /**
   * The only helper that declares IOException, passing on decoding failures for malformed point
   * bytes.
   */
  static ECPoint decodeEcPoint(byte[] data, EllipticCurve curve)
    throws IOException
  {
    return ECParameters.decodePoint(data, curve);
  }

  static byte[] encodeEcPoint(ECPoint point, EllipticCurve curve)
  {
    return ECParameters.encodePoint(point, curve);
  }

  /**
   * The two branches request different algorithm entries: strings[70] from the selected provider,
   * or strings[64] through the default provider order. Both lookup failures become unchecked
   * exceptions.
   */
  static SecureRandom getSecureRandom()
  {
    String secureRandomAlg = strings[64];

    try {
      SecureRandom secureRandom;
      if (ProviderSelection.isActive()) {
        secureRandom = SecureRandom.getInstance(strings[70], ProviderSelection.getProviderName());
      }
      else secureRandom = SecureRandom.getInstance(secureRandomAlg);

      if ((com.ibm.jsse2.SSLLogger.isOn) && (com.ibm.jsse2.SSLLogger.isOn(strings[66]))) {
        com.ibm.jsse2.SSLLogger.fine(strings[69] + secureRandom.getAlgorithm() + strings[67] + secureRandom.getProvider());
      }

      return secureRandom;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(strings[71] + secureRandomAlg + strings[65], e);
    } catch (NoSuchProviderException e)
    {
      throw new RuntimeException(strings[73] + secureRandomAlg + strings[68] + ProviderSelection.getProviderName() + strings[72], e);
    }
  }

  /**
   * Probes by initializing a key pair generator (algorithm strings[38]) with the named curve. Any
   * exception, including unchecked ones from getSecureRandom, yields false. Each call creates new
   * generator and random objects.
   */
  static boolean isCurveSupported(String curveName)
  {
    try {
      getKeyPairGenerator(strings[38]).initialize(new ECGenParameterSpec(curveName), getSecureRandom());

      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Holder class whose static block probes each listed key size once, on first use of
   * containsKeySize or lookupProviderName. The JVM runs class initialization once and makes
   * concurrent first callers wait for it.
   */
  private static class KeySizeProviders
  {
    /**
     * Assigned once at the end of the static block as an unmodifiable view; values may be null for
     * sizes no provider accepted.
     */
    private static Map<Integer, String> keySizeProviderMap;
    private static final String defaultProviderTag;

    static boolean containsKeySize(Integer size) {
      return (keySizeProviderMap.get(size) != null);
    }

    static String lookupProviderName(Integer size) {
      return keySizeProviderMap.get(size);
    }

    // A single-character literal gets an extra XOR on its only character
    private static char[] decodeChars(String encodedString)
    {
      char[] chars = encodedString.toCharArray();

      // For a one-character input the character is XORed with 'y' here and then with 45 in
      // decodeString, because index 0 uses key 45.
      if (chars.length == 1) {
        chars[0] = ((char)('y' ^ chars[0]));
      }
      return chars;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decodeString(char[] chars) {
      // Works on the passed array in place, with keys cycling through 45, 38, 38, 49, 121. For
      // example, index 8 gives 8 % 5 = 3 and is XORed with 49.
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
        case 0:
          key = 45;
          break;
        case 1:
          key = 38;
          break;
        case 2:
          key = 38;
          break;
        case 3:
          key = 49;
          break;
        default:
          key = 121;
          break;
        }
        chars[i] = ((char)(chars[i] ^ key));
      }
      return new String(chars).intern();
    }

    static
    {
      // Used as the message of the fatal exception thrown when the probed algorithm is missing.
      defaultProviderTag = decodeString(decodeChars(""));

      // Filled with one entry per probed size before being wrapped as unmodifiable.
      Map map = new HashMap();
      Integer[] sizes = {};

      for (int i = 0; i < sizes.length; i++) {
        String providerName;
        try
        {
          // Each size is probed by initializing a key pair generator at that size. The provider
          // that accepts it is the one recorded.
          if (ProviderSelection.isActive())
          {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(decodeString(decodeChars("")), ProviderSelection.getProviderName());

            // initialize throws InvalidParameterException when the provider rejects this key size,
            // which sends control to the first catch clause.
            kpg.initialize(sizes[i].intValue());
            providerName = kpg.getProvider().getName();
          }
          else
          {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(decodeString(decodeChars("")));

            kpg.initialize(sizes[i].intValue());
            providerName = kpg.getProvider().getName();
          }
        }
        catch (InvalidParameterException ex)
        {
          // This clause must stay ahead of the RuntimeException clause because
          // InvalidParameterException is a RuntimeException subclass. A rejected size maps to
          // null, unless ProviderSelection is inactive and legacy mode is on; then a fixed
          // fallback name is recorded.
          if (ProviderSelection.isActive())
            providerName = null;
          else if (CryptoFactory.isLegacyEnabled())
            providerName = decodeString(decodeChars(""));
          else
            providerName = null;
        }
        catch (NoSuchAlgorithmException ex)
        {
          // A missing probe algorithm aborts class initialization, so later uses of
          // KeySizeProviders fail with NoClassDefFoundError.
          throw new RuntimeException(defaultProviderTag, ex);
        }
        catch (NoSuchProviderException ex) {
          // A configured provider that cannot be found leaves the size without a provider instead
          // of failing initialization.
          providerName = null;
        }
        catch (RuntimeException ex)
        {
          // Only a specific exception type is tolerated, and only when a system property allows it
          String property = System.getProperty(decodeString(decodeChars("")));
          // Rethrows unless the system property is present and contains the required text.
          if (property == null || !property.contains(decodeString(decodeChars(""))))
            throw ex;
          // Compares the exact runtime class name, so subclasses of the expected exception are not
          // tolerated.
          if (!ex.getClass().getName().equals(decodeString(decodeChars(""))))
            throw ex;

          if ((SSLLogger.isOn) && (SSLLogger.isOn(decodeString(decodeChars(""))))) {
            com.ibm.jsse2.SSLLogger.fine(decodeString(decodeChars("")) + sizes[i]);
          }

          String text = ex.toString();
          // The exception text must also contain a fixed marker before the failure is treated as a
          // rejected key size.
          boolean keysizeMatchFound = text.indexOf(decodeString(decodeChars(""))) != -1;

          if ((SSLLogger.isOn) && (SSLLogger.isOn(decodeString(decodeChars(""))))) {
            StringBuilder sb = new StringBuilder().append(decodeString(decodeChars(""))).append(keysizeMatchFound);
            com.ibm.jsse2.SSLLogger.fine(sb.append(decodeString(decodeChars(""))).append(text).toString());
          }

          // Without the marker the original exception propagates and class initialization fails.
          if (!keysizeMatchFound) {
            if ((SSLLogger.isOn) && (SSLLogger.isOn(decodeString(decodeChars(""))))) {
              com.ibm.jsse2.SSLLogger.fine(decodeString(decodeChars("")));
            }
            throw ex;
          }

          if ((SSLLogger.isOn) && (SSLLogger.isOn(decodeString(decodeChars(""))))) {
            com.ibm.jsse2.SSLLogger.fine(decodeString(decodeChars("")));
          }

          // A tolerated failure follows the legacy rule of the InvalidParameterException case, but
          // does not first check ProviderSelection.
          if (CryptoFactory.isLegacyEnabled())
            providerName = decodeString(decodeChars(""));
          else
            providerName = null;
        }

        // Each probed size gets an entry, possibly null, so containsKeySize cannot tell a probed
        // size from an unprobed one.
        map.put(sizes[i], providerName);
      }

      // The unmodifiable wrapper makes any later put fail with UnsupportedOperationException.
      keySizeProviderMap = Collections.unmodifiableMap(map);
    }
  }

  /**
   * Holder class whose initialization runs the probe once, on the first isSelfTestPassed call.
   */
  private static class AlgorithmSelfTest
  {
    /**
     * Computed during class initialization and never recomputed.
     */
    private static final boolean selfTestResult = testResult();

    private static boolean testResult() {
      boolean result = true;
      // Inside this nested class the unqualified decode resolves to its own method below, so these
      // names use that key sequence, not the outer one.
      String[] toTest = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

      // The loop condition stops at the first failure. If index 2 fails, indices 3 to 5 are never
      // probed.
      for (int i = 0; (i < toTest.length) && (result); i++) {
        try {
          switch (i) {
          case 0:
          case 1:
            // Indices 0 and 1 are both probed as signature algorithms.
            CryptoFactory.getSignature(toTest[i]);
            break;
          case 2:
            CryptoFactory.getKeyAgreement(toTest[i]);
            break;
          case 3:
            CryptoFactory.getKeyFactory(toTest[i]);
            break;
          case 4:
            CryptoFactory.getKeyPairGenerator(toTest[i]);
            break;
          case 5:
            CryptoFactory.getAlgorithmParameters(toTest[i]);
          }
        }
        catch (Exception exc) {
          // Any exception, including unchecked ones raised for a missing configured provider,
          // marks the self-test as failed.
          result = false;
        }
      }

      return result;
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decode(String encoded) {
      // Same scheme as the outer decode with keys 43, 126, 82, 86, 10. For example, index 4 gives
      // 4 % 5 = 4 and is XORed with 10.
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
        case 0:
          key = 43;
          break;
        case 1:
          key = 126;
          break;
        case 2:
          key = 82;
          break;
        case 3:
          key = 86;
          break;
        default:
          key = 10;
          break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
    }
  }
}
