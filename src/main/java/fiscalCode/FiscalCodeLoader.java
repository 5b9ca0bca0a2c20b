/*
 * Loads a class whose bytecode ships as a DES-encrypted resource and calls its static
 * getFiscalCode method by reflection. The constructor reads the key resource and prepares one
 * decrypting cipher that this instance reuses. loadClass asks the parent loader first, falls back
 * to decryption, and caches each class it finds.
 */
package fiscalCode;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class FiscalCodeLoader extends ClassLoader {
	
	private static final String APP_CLASS_FILE = "/fiscal/FiscalCode.enclass"; 
	private static final String KEY_FILE = "/fiscal/key.data";
	/**
	 * Keyed by the name given to loadClass; entries are never removed.
	 */
	Map<String, Class<?>> loadedClassPool = new HashMap<String, Class<?>>(); 
	
	private SecretKey key;
	private Cipher cipher;
	
	public FiscalCodeLoader() throws GeneralSecurityException, IOException { 
		// DESKeySpec uses the first 8 bytes and throws InvalidKeyException if fewer exist.
		byte[] desKeyData = getResource_new(KEY_FILE);
		DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		key = keyFactory.generateSecret(desKeySpec);
		SecureRandom sr = new SecureRandom();
		cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, key, sr);
	}
	
	public String getFiscalCode(String cognome, String nome, String sesso, String annoNascita, String meseNascita, String giornoNascita, String codiceComune) throws Exception {
		// The resource path serves as the class name; if the parent cannot find it, decryption
		// defines the class as fiscalCode.FiscalCode.
		Class<?> classFiscalCode = new FiscalCodeLoader().loadClass(APP_CLASS_FILE, true);
		Class[] classArgs = new Class[]{new String().getClass(), new String().getClass(), new String().getClass(), new String().getClass(), new String().getClass(), new String().getClass(), new String().getClass()};
		Method meth = classFiscalCode.getMethod("getFiscalCode", classArgs);
		String result = (String) meth.invoke(null, cognome, nome, sesso, annoNascita, meseNascita, giornoNascita, codiceComune);
		System.out.println("fiscalcode::::"+result);
		return result;
	}

	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class cls = null;
		if(loadedClassPool.containsKey(name)) {
			cls = loadedClassPool.get(name);
		}
		else {
			// get the class from the class loader
			try {
				// Resolution, when requested, happens once below for either path.
				cls = super.loadClass(name, false);
			}
			catch(ClassNotFoundException cnfe) {
			}
			if( cls == null ) {
				// get the class from CJ class loader
				try {
					cls = loadByCjClassLoader(name);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if(cls != null) {
				loadedClassPool.put(name, cls);
			}
		}
		if(cls == null) {
			throw new ClassNotFoundException(name);
		}
		if(resolve) {
			resolveClass(cls);
		}
		return cls;
	}
	
	private Class<?> loadByCjClassLoader(String name) throws IOException, IllegalBlockSizeException, BadPaddingException {
        try {
        	Class cls = null;
            byte[] classbytes = getResource_new(APP_CLASS_FILE);
            if (classbytes != null) {
                // doFinal decrypts the whole file and resets the cipher for reuse; a wrong key or
                // damaged data raises BadPaddingException.
                byte[] decodedbytes = cipher.doFinal(classbytes);
                cls = defineClass("fiscalCode.FiscalCode", decodedbytes, 0, decodedbytes.length);
            }
            return cls;
        }
        catch (FileNotFoundException eany) {
            throw new RuntimeException(eany.getMessage());
        }
    }
	
	
	/**
	 * Reads the resource fully into memory in 1024-byte chunks until read returns -1.
	 */
	public byte[] getResource_new(final String resourceName) throws IOException {
		try (InputStream is = getClass().getResourceAsStream(resourceName)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] array = new byte[1024];
			int size;
			while ((-1) != (size = is.read(array))) {
				bos.write(array, 0, size);
			}
			return bos.toByteArray();
		}
	}

}
