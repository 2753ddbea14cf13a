/*
 * Lists gateway items of one or more types from the command line, printing each item's id and
 * name. Three options are registered: a required types list, a filter query and a provider id.
 * init copies their values into the instance fields, and run reads them, so init must run before
 * run. For each comma-separated type, run looks up a resource on the client, lists its items
 * (narrowed by provider when one is given) and prints them. It stops with an exception at the
 * first unknown type, unsupported provider filter or null item list.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ItemsListReferenceType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.IdentityProviderFilterableLister;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ListCommand extends GatewayCommand{

	/**
	 * Shared by every ListCommand instance; warnings are logged here just before the matching
	 * IllegalArgumentException is thrown.
	 */
	private final static Logger logger = Logger.getLogger(ListCommand.class.getName());
	/**
	 * Set by init from the types option. It must be non-null before run, because splitTypes calls
	 * replaceAll on it directly.
	 */
	private String types = null;
	/**
	 * Optional filter value passed unchanged to listItems; it stays null when the filter option is
	 * absent.
	 */
	private String query = null;
	/**
	 * Optional provider id. When it is non-null, run switches every listed type to the
	 * provider-filtered listing path.
	 */
	private String providerId = null;

	/**
	 * Filter option that accepts any number of values. Because messages is static, it is already
	 * filled when this instance field is built.
	 */
	private final GMUOption filterOption = new GMUOption("", messages[4], true, messages[6]){
		private static final String argName = decodeString(toScrambledChars("31_v!"));

		{
			// The instance initializer runs after the GMUOption constructor, so these settings
			// override whatever that constructor set.
			this.setArgName(argName);
			this.setArgs(Option.UNLIMITED_VALUES);
		}
		private static final long serialVersionUID = 6125558129406812456L;

		// Copies the string into a char array. For one-character input it first XORs that single
		// char with a constant, before the rotating key is applied.
		private static char[] toScrambledChars(String s){
			char[] chars = s.toCharArray();
			if(chars.length < 2){
				chars[0] ^= 0x78;
			}
			return chars;
		}

		// Restores a string literal masked with a rotating XOR key
		private static String decodeString(char[] chars){
			for(int i = 0;i < chars.length;i++){
				int key;
				switch(i % 5){
					case 0: key = 98; break;
					case 1: key = 100; break;
					case 2: key = 26; break;
					case 3: key = 36; break;
					default: key = 120; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};
	/**
	 * The description is built while the field is initialized: a new APIApplication builds a REST
	 * client and asks it for the known item types. Every ListCommand construction therefore makes
	 * that call.
	 */
	private final GMUOption typesOption = new GMUOption("", messages[2], true, messages[1] + Arrays.toString(
			(new APIApplication()).getRESTManClientFactory().buildRESTMANClient().getApiEntityResourcesItemTypes().toArray())){
		private static final String argName = decodeString(toScrambledChars(",1U\021c"));
		{
			this.setArgName(argName);
		}

		private static final long serialVersionUID = -6588139809056150091L;

		private static char[] toScrambledChars(String s){
			char[] chars = s.toCharArray();
			if(chars.length < 2){
				chars[0] ^= 0x30;
			}
			return chars;
		}

		// Restores a string literal masked with a rotating XOR key
		private static String decodeString(char[] chars){
			for(int i = 0;i < chars.length;i++){
				int key;
				switch(i % 5){
					case 0: key = 120; break;
					case 1: key = 104; break;
					case 2: key = 5; break;
					case 3: key = 84; break;
					default: key = 48; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};
	/**
	 * Provider option limited to exactly one value by setArgs(1) below.
	 */
	private final GMUOption providerOption = new GMUOption(messages[3], messages[5]){
		private static final String argName = decodeString(toScrambledChars("5\012"));

		{
			this.setArgName(argName);
			this.setArgs(1);
		}
		private static final long serialVersionUID = 8877362472496484747L;

		private static char[] toScrambledChars(String s){
			char[] chars = s.toCharArray();
			if(chars.length < 2){
				chars[0] ^= 0x16;
			}
			return chars;
		}

		// Restores a string literal masked with a rotating XOR key
		private static String decodeString(char[] chars){
			for(int i = 0;i < chars.length;i++){
				int key;
				switch(i % 5){
					case 0: key = 124; break;
					case 1: key = 78; break;
					case 2: key = 46; break;
					case 3: key = 74; break;
					default: key = 22; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	public ListCommand(APIApplication app) {
		super(app);
	}
	@Override
	public String getCommandLineName() {
		return messages[10];
	}
	@Override
	protected Options getOptions() {
		// Extends the parent's option set rather than replacing it, so options defined by
		// GatewayCommand stay available.
		Options result = super.getOptions();
		result.addOption(typesOption);
		result.addOption(filterOption);
		result.addOption(providerOption);
		return result;
	}
	@Override
	protected void init() throws IllegalArgumentException {
		super.init();
		// The types option is mandatory. Without it, init throws before the filter and provider
		// values are read.
		if(this.hasOption(typesOption)){
			this.types = this.getOptionValue(typesOption);
		}else{
			throw new IllegalArgumentException(messages[0]);
		}
		if(this.hasOption(filterOption)){
			this.query = this.getOptionValue(filterOption);
		}
		if(this.hasOption(providerOption)){
			this.providerId = this.getOptionValue(providerOption);
		}
	}
	@Override
	public void run(final RESTManClient client) throws Exception {
		// Types are handled one after another. A failure on a later type throws after earlier
		// types have already printed their items.
		List<String> typesList = splitTypes(this.types);
		for(String type : typesList){
			// The name is upper-cased before lookup, so "abc" and "ABC" resolve to the same
			// resource.
			ApiEntityResource resource = client.getApiEntityResourceFromTypeName(type.toUpperCase());
			if(resource != null){
				ItemsListReferenceType items = null;
				if(this.providerId != null){
					// Provider filtering works only for resources that implement
					// IdentityProviderFilterableLister. Any other type is logged and rejected.
					if(resource instanceof IdentityProviderFilterableLister){
						items = ((IdentityProviderFilterableLister)resource).listItems(providerId, this.query);
					}else{
						String message = messages[8] + type;
						logger.log(Level.WARNING, message);
						throw new IllegalArgumentException(message);
					}
				}else{
					items = resource.listItems(this.query);
				}
				// A null item list is treated as an error, while an empty non-null list simply
				// prints nothing.
				if(items.getItem() != null){
					for(ItemReferenceType item : items.getItem()){
						// One line per item, with id and name separated by a tab.
						out.println(item.getId() + "\t" + item.getName());
					}
				}else{
					throw new RuntimeException(messages[9]);
				}
			}else{
				// A type name with no matching resource is logged and then rejected.
				String message = messages[7] + type;
				logger.log(Level.WARNING, message);
				throw new IllegalArgumentException(message);
			}
		}
	}

	/**
	 * Strips space characters (not tabs) and splits on commas. For example, "a, b ,c" becomes
	 * "a,b,c" and then [a, b, c]. String.split drops trailing empty strings, so "a,b," gives [a,
	 * b], while "a,,b" keeps an empty middle element. The returned list cannot be modified.
	 */
	private static List<String> splitTypes(String types){
		types = types.replaceAll(" ", "");
		return Collections.unmodifiableList(
				Arrays.asList(types.split(",")));
	}

	private static char[] toScrambledChars(String s){
		char[] chars = s.toCharArray();
		if(chars.length < 2){
			chars[0] ^= 0x57;
		}
		return chars;
	}

	// Restores a string literal masked with a rotating XOR key
	private static String decodeString(char[] chars){
		for(int i = 0;i < chars.length;i++){
			int key;
			switch(i % 5){
				case 0: key = 34; break;
				case 1: key = 113; break;
				case 2: key = 72; break;
				case 3: key = 60; break;
				default: key = 87; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Static and filled once at class initialization, before any instance fields that index into
	 * it are built. Entries are referenced by position throughout the class, so reordering them
	 * changes which text each call site shows.
	 */
	private static final String [] messages = {
		decodeString(toScrambledChars("v\031-\034#[\001-OwM\001<U8LQ!OwP\0249I>P\024,")),
		decodeString(toScrambledChars("k\005-QwV\0108Y$\002\005'\034;K\002<\020wQ\0248]%C\005-Xw@\010h_8O\034)O{\002\036.\034")),
		decodeString(toScrambledChars("V\0108Y$")),
		decodeString(toScrambledChars("R\003'J>F\024:")),
		decodeString(toScrambledChars("D\030$H2P")),
		decodeString(toScrambledChars("k\025hS1\002\005 YwK\025-R#K\0051\034'P\036>U3G\003hK?M\002-\034\"Q\024:OwV\036hP>Q\005")),
		decodeString(toScrambledChars("s\004-N.\002\005 ]#\002\027!P#G\003;\034#J\024hU#G\034;\020wQ\004+TwC\002hR6O\024ur\026o4")),
		decodeString(toScrambledChars("w\037#R8U\037hU#G\034hH.R\024r\034")),
		decodeString(toScrambledChars("v\031!OwK\005-QwV\0108YwA\020&R8VQ*YwD\030$H2P\024,\0345[Q!X2L\005!H.\002\001:S!K\025-Nm\002")),
		decodeString(toScrambledChars("v\031-\0340C\005-K6[Q)R$U\024:Y3\002\037'\034>V\024%\034;K\002<")),
		decodeString(toScrambledChars("N\030;H"))
	};
}
