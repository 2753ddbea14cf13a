/*
 * Templatizes gateway bundle XML read from one file or from two subfolders of a directory. The
 * documents are parsed, handed to Template with a RESTMAN client built from a no-connection
 * configuration, written back over their source files, and the Properties returned are written
 * into one output file. getOptions declares the input and output options, init reads both values
 * and rejects a missing one, and run needs those stored paths. Option texts and messages come from
 * encodedStrings, which decodeString and toScrambledChars fill once at class load; each option's
 * argument name has its own decoder pair.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.FileUtils;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.Template;
import com.ca.gateway.rest.api.XmlUtils;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.apache.commons.cli.Options;
import org.w3c.dom.Document;

public class TemplateCommand extends Command {
	private static final Logger LOGGER = Logger.getLogger(TemplateCommand.class.getName());
	/**
	 * Both paths stay null until init has run.
	 */
	private String sourcePath = null;
	private String outputPath = null;
	
	/** Option giving the file or folder to templatize. */
	private final GMUOption inputOption = new GMUOption("", encodedStrings[2], true, encodedStrings[5]) {
		static final long serialVersionUID = 6496253233804221992L;
		// Field initializers of the anonymous class run before its instance initializer block, so
		// argName is already decoded when the block below uses it.
		private final String argName = decodeInputArgName(toScrambledInputArgChars("\036+|\034"));

		{
			this.setArgName(argName);
		}
	};
	
	/** Option giving the properties file to write. */
	private final GMUOption outputOption = new GMUOption("", encodedStrings[4], true, encodedStrings[3]){
		static final long serialVersionUID = -8590210886942973393L;
		private final String argName = decodeOutputArgName(toScrambledOutputArgChars("\026r\024\002"));

		{
			this.setArgName(argName);
			// Limits the option to exactly one argument value.
			this.setArgs(1);
		}
	};
	
	private APIApplication app;
	
	@Override
	public String getCommandLineName() {
		return encodedStrings[10];
	}

	public TemplateCommand(APIApplication app){
		this.app = app;
	}
	
	@Override
	protected Options getOptions() {
		// Adds both options to whatever set the base command returns, so the base options stay
		// available.
		Options options = super.getOptions();
		options.addOption(inputOption);
		options.addOption(outputOption);
		return options;
	}
	
	@Override
	protected void init() {
		// Input is checked first, so with both options missing the error is about the input.
		if (!hasOption(inputOption)) {
			throw new IllegalArgumentException(encodedStrings[6]);
		}
		sourcePath = getOptionValue(inputOption);
		
		if (!hasOption(outputOption)) {
			throw new IllegalArgumentException(encodedStrings[7]);
		}else{
			outputPath = getOptionValue(outputOption);
		}
	}

	@Override
	public void run() throws Exception {
		Path inputPath = Paths.get(sourcePath);
		
		// One client, built without a connection config, serves both the folder and the
		// single-file branch.
		RESTManClient restClient = app.getRESTManClientFactory().buildRESTMANClient(ClientConfig.getNoConnectionConfig());

		//Check if path is file or directory
		if (Files.isDirectory(inputPath)){
			
			//Input is a directory, collect the matching files from its two subfolders.
			Path referencesPath = inputPath.resolve(encodedStrings[15]);
			// Each subfolder is scanned with its own filter string, entries 16 and 27.
			Path policiesPath = inputPath.resolve(encodedStrings[11]);
			
			List<Path> pathsToTemplatize;

			try{
				// The list returned here is extended with addAll, so it must accept additions.
				pathsToTemplatize = FileUtils.getAllPathsFromFolder(referencesPath, encodedStrings[16]);
				pathsToTemplatize.addAll(FileUtils.getAllPathsFromFolder(policiesPath, encodedStrings[27]));
			} catch (FileSystemException e){
				// The log entry keeps the cause, but the RuntimeException thrown after it carries
				// only the message and file.
				LOGGER.log(Level.INFO,encodedStrings[26] + e.getFile(),e);
				throw new RuntimeException(encodedStrings[20]+e.getFile());
			}
			
			// Every file is parsed before templatizing starts, so one unreadable file aborts the
			// run before any file is overwritten.
			Map<Path, Document> pathsToDocuments = new HashMap<Path, Document>();
			
			InputStream is;
			for (Path path : pathsToTemplatize){				
				is = Files.newInputStream(path);
				try{
					Document doc = XmlUtils.getDocument(is);
					pathsToDocuments.put(path, doc);
				}catch(Exception e){
					LOGGER.log(Level.INFO, encodedStrings[24] + path + (e.getMessage()==null ? "" : encodedStrings[17]+e.getMessage()),e);
					throw new RuntimeException(encodedStrings[25]+path+(e.getMessage()==null ? "" : encodedStrings[21]+e.getMessage()));
				} finally{
					FileUtils.closeQuietly(is);
				}
			}
			
			// Only the Document objects are passed; saveDocuments then writes those same objects
			// back to their map keys, so whatever Template changes in them is saved.
			Map<String, Properties> properties = Template.templatizeFiles(pathsToDocuments.values(), restClient);
			// Documents are written before properties, so a failure while writing properties
			// leaves the source files already overwritten.
			saveDocuments(pathsToDocuments);
			saveProperties(properties);
		}
		else{
			//Templatize a single file
			Document doc;
			try (InputStream is = Files.newInputStream(inputPath)){
				doc = XmlUtils.getDocument(is);
			}
			catch(FileSystemException e){
				LOGGER.log(Level.INFO, encodedStrings[22] + e.getFile() + (e.getReason()==null ? "" : encodedStrings[13]+e.getReason()),e);
				throw new RuntimeException(encodedStrings[12]+e.getFile()+(e.getReason()==null ? "" : encodedStrings[23]+e.getReason()));
			}catch(Exception e){
				LOGGER.log(Level.INFO, encodedStrings[28] + inputPath + (e.getMessage()==null ? "" : encodedStrings[18]+e.getMessage()),e);
				throw new RuntimeException(encodedStrings[14]+inputPath+(e.getMessage()==null ? "" : encodedStrings[19]+e.getMessage()));
			}
				
			Map<String, Properties> properties = Template.templatizeBundle(doc, restClient);

			// Overwrites the input file in place.
			saveDocument(doc, inputPath); //saves the updated document
			saveProperties(properties);

		}
		// Printed only after both saves succeed; any earlier failure throws before it.
		out.println(encodedStrings[29]);
	}
	
	private void saveDocuments(Map<Path,Document> pathsToDocuments){
		// HashMap order is unspecified, so files are written in no fixed order, and the first
		// failure stops the files after it.
		for (Path path : pathsToDocuments.keySet()){
			saveDocument(pathsToDocuments.get(path), path);
		}
	}
	
	private void saveDocument(Document doc, Path path){
		OutputStream os = null;
		try{
			// newOutputStream with no options creates the file or truncates an existing one.
			os = Files.newOutputStream(path);
			ManagedObjectUtils.printXML(doc, os);
		} catch(IOException | TransformerException e){
			throw new RuntimeException(encodedStrings[1]+path+encodedStrings[0]+e.getMessage(), e);
		} finally {
			FileUtils.closeQuietly(os);
		}
	}
	
	private void saveProperties(Map<String, Properties> properties){
		OutputStream os = null;
		
		try {
			// One stream receives every Properties block, and the file is truncated first, so each
			// run replaces the whole output.
			os = Files.newOutputStream(Paths.get(outputPath));
			// Sorting the keys with TreeSet gives a stable order; store writes each key as a
			// comment before its entries, and empty Properties are skipped entirely.
			for (String pathString : new TreeSet<String>(properties.keySet())){		
				Properties props = properties.get(pathString);
					if (!props.isEmpty()){
						props.store(os, pathString);
					}
			}
		} catch (IOException e) {
			throw new RuntimeException(encodedStrings[8]+ outputPath + encodedStrings[9] + e.getMessage(), e);
		} finally{
			FileUtils.closeQuietly(os);
		}
	}
	
	/**
	 * XORs each char in place with one of five keys chosen by index % 5, e.g. index 7 uses the
	 * third key, then returns the interned result.
	 */
	private static String decodeString(char[] chars) {
		for (int index = 0, length = chars.length; length > index; index++) {
			chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 30 : index % 5 == 1 ? 60 : index % 5 == 2 ? 28 : index % 5 == 3 ? 39 : 46));
		}

		return new String(chars).intern();
	}

	/**
	 * Only a one-char string gets an extra XOR on its single char; longer strings pass through
	 * unchanged.
	 */
	private static char[] toScrambledChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] = (char) (cArr[0] ^ 46);
		}
		return cArr;
	}

	/** Decodes the argument name of the input option. */
	private static String decodeInputArgName(char[] chars) {
		// The same five-key cycle as decodeString, but with keys of its own, used only for the
		// input option's argName.
		for (int index = 0, length = chars.length; length > index; index++) {
			chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 78 : index % 5 == 1 ? 106 : index % 5 == 2 ? 40 : index % 5 == 3 ? 84 : 8));
		}

		return new String(chars).intern();
	}

	private static char[] toScrambledInputArgChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] = (char) (cArr[0] ^ 8);
		}
		return cArr;
	}

	/** Decodes the argument name of the output option. */
	private static String decodeOutputArgName(char[] chars) {
		for (int index = 0, length = chars.length; length > index; index++) {
			chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 80 : index % 5 == 1 ? 59 : index % 5 == 2 ? 88 : index % 5 == 3 ? 71 : 91));
		}

		return new String(chars).intern();
	}

	/**
	 * Pairs with decodeOutputArgName the same way toScrambledChars pairs with decodeString.
	 */
	private static char[] toScrambledOutputArgChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] = (char) (cArr[0] ^ 91);
		}
		return cArr;
	}

	
	/**
	 * Filled during static initialization, before any instance exists, so the option fields can
	 * read it. Callers use positions, so reordering entries changes the text each use gets.
	 */
	private static final String[] encodedStrings = {
		/* 0 */ decodeString(toScrambledChars("$\034")),
		/* 1 */ decodeString(toScrambledChars("]]rIAj\034kUGjY<")),
		/* 2 */ decodeString(toScrambledChars("wRlRZ")),
		/* 3 */ decodeString(toScrambledChars("NNsWKlHuB]>ZuKK>Hs\007YlUhB\016jTy\007Z{QlKOjY<QOrIyT\016jS")),
		/* 4 */ decodeString(toScrambledChars("qIhW[j")),
		/* 5 */ decodeString(toScrambledChars("\\IrCB{\034zNB{\034sU\016zUnBMjSn^\016|IrCB{\034hH\016jYqWB\177Hu]K")),
		/* 6 */ decodeString(toScrambledChars("JTy\007GpLiS\016qLhNAp\034uT\016lYmRGlYx")),
		/* 7 */ decodeString(toScrambledChars("JTy\007AkHlRZ>SlSGqR<N]>NyV[wNyC")),
		/* 8 */ decodeString(toScrambledChars("]]rIAj\034kUGjY<SF{\034lUAnYnSG{O<AGrY<")),
		/* 9 */ decodeString(toScrambledChars("$\034")),
		/* 10 */ decodeString(toScrambledChars("jYqWB\177Hy")),
		/* 11 */ decodeString(toScrambledChars("nSpNMwYo")),
		/* 12 */ decodeString(toScrambledChars("]]rIAj\034nBOz\034")),
		/* 13 */ decodeString(toScrambledChars("$\034")),
		/* 14 */ decodeString(toScrambledChars("]]rIAj\034nBOz\034hOK>^iIJrY<")),
		/* 15 */ decodeString(toScrambledChars("lYzB\\{R\177B]")),
		/* 16 */ decodeString(toScrambledChars("0DqK")),
		/* 17 */ decodeString(toScrambledChars("$\034")),
		/* 18 */ decodeString(toScrambledChars("$\034")),
		/* 19 */ decodeString(toScrambledChars("$\034")),
		/* 20 */ decodeString(toScrambledChars("]]rIAj\034nBOz\034hOK>ZsKJ{N<")),
		/* 21 */ decodeString(toScrambledChars("$\034")),
		/* 22 */ decodeString(toScrambledChars("]]rIAj\034nBOz\034")),
		/* 23 */ decodeString(toScrambledChars("$\034")),
		/* 24 */ decodeString(toScrambledChars("]]rIAj\034lF\\mY<")),
		/* 25 */ decodeString(toScrambledChars("]]rIAj\034lF\\mY<")),
		/* 26 */ decodeString(toScrambledChars("]]rIAj\034nBOz\034hOK>ZsKJ{N<")),
		/* 27 */ decodeString(toScrambledChars("0DqK")),
		/* 28 */ decodeString(toScrambledChars("]]rIAj\034nBOz\034hOK>^iIJrY<")),
		/* 29 */ decodeString(toScrambledChars("\\IrCB{\034hBCnP}SGdYx\034\016jTy\007X\177PiB]>]nB\016wR<SF{\034sRZnIh\007HwPy\011"))
	};
}
