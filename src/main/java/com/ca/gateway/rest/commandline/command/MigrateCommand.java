/*
 * Serves as an abstract base for migration commands. It adds two single-value passphrase options
 * and a Base64 helper on top of GatewayCommand. One charset, resolved when the class loads, is
 * used for both directions of the Base64 conversion. Subclasses inherit the options and the
 * encryptionPassphrase field.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.bouncycastle.util.encoders.Base64;

public abstract class MigrateCommand extends GatewayCommand{
	/**
	 * Resolved once at class load. An unsupported charset name would make Charset.forName throw,
	 * which fails class initialization.
	 */
	private static final Charset charset = Charset.forName(decodeString(toScrambledChars("KE\026\003\031")));
	/**
	 * Protected so subclasses can hold the passphrase they read.
	 */
	protected String encryptionPassphrase;
	/**
	 * Passphrase option taking exactly one argument. Its label and description come from the
	 * static labels array, which is ready before instance fields are built.
	 */
	protected GMUOption encryptionPassphraseOpt = new GMUOption(labels[3], labels[0]){
		private static final long serialVersionUID = 2026335644143430517L;
		private static final String argName = decodeString(toScrambledChars("c;\034zA{(\016zT"));

		{
			// Runs after the GMUOption constructor and fixes the argument count at one.
			this.setArgs(1);
			this.setArgName(argName);
		}

		private static char[] toScrambledChars(String s){
			char[] chars = s.toCharArray();
			if(chars.length < 2){
				chars[0] ^= 0x11;
			}
			return chars;
		}

		// Restores a string literal masked with a rotating XOR key
		private static String decodeString(char[] chars){
			for(int i = 0;i < chars.length;i++){
				int key;
				switch(i % 5){
					case 0: key = 51; break;
					case 1: key = 122; break;
					case 2: key = 79; break;
					case 3: key = 41; break;
					default: key = 17; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};
	/**
	 * Companion option, also limited to a single argument. It uses its own argument name and
	 * description from labels.
	 */
	protected GMUOption plaintextEncryptionPassphraseOpt = new GMUOption(labels[1], labels[2]){
		private static final long serialVersionUID = -53607514538199453L;
		private static final String argName = decodeString(toScrambledChars("FX\010/\006^K\032/\023"));

		{
			this.setArgs(1);
			this.setArgName(argName);
		}

		private static char[] toScrambledChars(String s){
			char[] chars = s.toCharArray();
			if(chars.length < 2){
				chars[0] ^= 0x56;
			}
			return chars;
		}

		// Restores a string literal masked with a rotating XOR key
		private static String decodeString(char[] chars){
			for(int i = 0;i < chars.length;i++){
				int key;
				switch(i % 5){
					case 0: key = 22; break;
					case 1: key = 25; break;
					case 2: key = 91; break;
					case 3: key = 124; break;
					default: key = 86; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	public MigrateCommand(APIApplication app){
		super(app);

	}

	/**
	 * Converts the text to bytes in the shared charset, Base64-encodes them with Bouncy Castle,
	 * then turns the encoded bytes back into a String with the same charset. The Base64 alphabet
	 * is ASCII, so the result reads correctly when that charset maps ASCII bytes to themselves. A
	 * null argument throws at getBytes.
	 */
	protected String encodeBase64(String unencoded){
		byte [] encodedBytes = Base64.encode(unencoded.getBytes(charset));
		return charset.decode(ByteBuffer.wrap(encodedBytes)).toString();
	}

	private static char[] toScrambledChars(String s){
		char[] chars = s.toCharArray();
		if(chars.length < 2){
			chars[0] ^= 0x21;
		}
		return chars;
	}

	// Restores a string literal masked with a rotating XOR key
	private static String decodeString(char[] chars){
		for(int i = 0;i < chars.length;i++){
			int key;
			switch(i % 5){
				case 0: key = 30; break;
				case 1: key = 17; break;
				case 2: key = 80; break;
				case 3: key = 46; break;
				default: key = 33; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Static option texts, filled at class initialization and referenced by index in the option
	 * fields above.
	 */
	private final static String[] labels = {
		decodeString(toScrambledChars("Np#]Qvc1]D>~6\016UvtpLTpu<K\006m15@Blh ZDz1#KBlt$]\015>x>\016UvtpKO}c)^U{upHNl|pZI\177epKO}~4Kq\177b#YNlup^Sw\177$]")),
		decodeString(toScrambledChars("n}1GOjt(Zdpr\"WQjx?@q\177b#^Ilp#K")),
		decodeString(toScrambledChars("Np#]Qvc1]D>~6\016UvtpLTpu<K\006m15@Blh ZDz1#KBlt$]\015>x>\016Qrp9@\001jt(Z")),
		decodeString(toScrambledChars("{\1773\\Xne9AONp#]Qvc1]D"))
	};

}
