package com.dordelio.simbionic.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * ClassSpecGenerator generates a class specification by use of reflection.
 * All arguments need to be given with a specified flag.  Arguments are:
 *		-c <class> provides path to a single class that is to be translated to a spec
 *		-cl <path> provides a path to a file containing multiple class paths to translate
 *		-o <path> provides a path that will be the name of the outputed spec
 *		-a appends the class spec to the output spec instead of replacing spec
 * Class specs and the class that you are examining MUST be in the class path
 *
 */
public class ClassSpecGenerator 
{
    /** Repository for the path to the class list file */
    private static String _classList = new String();
    /** Repository for class paths */
    private static ArrayList _classes = new ArrayList();
    /** Repository for the output spec file path */
    private static String _specPath;
    /** Repository for the the reflected class */
    private static Class _theClass;
    /** Flag for appending class spec to existing files */
    private static boolean _append = false;


	/*************************************************************************
	/**
    * Assigns the passed in arguments to the specified variables
	 */
    private static void readParameters(String[] args)
    {
		// Fewer than four tokens cannot name both a class source and an output, as in "-c Foo -o
		// out.spec", so the usage text is printed and the run ends.
		if (args.length < 4) {
			System.out.println("Options:");
			System.out.println(" -c <class> path to the class to be analyzed");
			System.out.println(" -cl < file> file listing the classes to be analyzed");
			System.out.println(" -o <spec>  path for the generated specification file");
			System.out.println(" -a\t\t\tappends the specification to the specified file");
			System.exit(-1);//fail
		}
		else { 
			// Options that take a value advance i past it, so the value is never read as an option
			// itself.
			for (int i = 0; i < args.length; i++) {
				if(args[i].equals("-c") && i + 1 < args.length)
					_classes.add(new String(args[++i]));
				else if(args[i].equals("-cl") && i + 1 < args.length)
					_classList = args[++i];
				else if(args[i].equals("-o") && i + 1 < args.length)
					_specPath = args[++i];
				else if(args[i].equals("-a"))
					_append = true;
				else
					System.out.println("Unknown option '"+ args[i] + "'");
			}
		}		
	} //end readParamters


	/*************************************************************************
	/**
    * Reads classes from a list in a file and adds them to _classes
	 */
    private static void loadClassList()
    {
		try {
			FileReader reader = new FileReader(_classList);
			char[] theClassList = new char[1000];
			int count = reader.read(theClassList, 0, theClassList.length);
			if(count != -1) {
				StringWriter text = new StringWriter();
				for(; count != -1; count = reader.read(theClassList, 0, theClassList.length))
					text.write(theClassList, 0, count);
				StringTokenizer tokenizer = new StringTokenizer(text.toString(), "\n");
				while(tokenizer.hasMoreTokens()) {
				    String token = tokenizer.nextToken();
				    // Trimming strips surrounding spaces and a trailing carriage return left by
				    // CRLF line endings, so each entry is a bare class name; blank lines are skipped.
				    token = token.trim();
				    if(!token.equals(""))
						_classes.add(new String(token));
				}
			}
			reader.close();
		} catch (IOException exc) {
			System.out.println("Error reading class list.");
			System.exit(-1);//fail
		}
	}//end loadClassList


	/*************************************************************************
	/**
    * Loads the passed in class into _theClass.
    */
    private static void loadClass(String className) throws Exception
    {
		// The system class loader is used, so each listed class must be on the classpath.
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		
		try {
			System.out.print("Attempting to load class " + className + "...");
			_theClass = loader.loadClass(className);
			System.out.println("loaded.");
		}
		catch (Exception e) {
		    // The original exception text is kept in the message, because main logs only the
		    // message; the first class that fails to load stops the whole run.
		    throw new Exception("Can't load class " + className + " : " + e.toString());
		}	
	}//end loadClass


	/*************************************************************************
	/**
    * Writes the spec using passed in writer
	 */
	private static void writeSpec(Writer writer, String className) throws IOException
	{
		//write class 
		writer.write("class " + className + "\r\n");
		
		//write fields
		writeFields(writer);

		//write constructors
		writeConstructors(writer);

		//write methods
		writeMethods(writer);
		
		//end class
		writer.write("endclass\r\n");
	}//end writeSpec
	

	/*************************************************************************
	/**
    * Helper method for writeSpec which reflects fields
     */
    private static void writeFields(Writer writer) throws IOException
    {
		//get the fields
		Field[] fields = _theClass.getFields();
		Field field;
		for(int i = 0; i < fields.length; i++) {
			field = fields[i];
			String staticModifier = new String("");
			
			//generate full field name with package and class names
			int modifiers = field.getModifiers();
			// Only public, non-final fields are listed, so constants are left out.
			if(Modifier.isPublic(modifiers) && !Modifier.isFinal(modifiers)) {
				String theField = field.getName();
				String fieldType = field.getType().getName();
				
				// Class.getName() gives array types a leading '[', such as "[I" or
				// "[Ljava.lang.String;", so any '[' marks an array.
				if(fieldType.indexOf('[') != -1)
					continue;	//skip arrays
				if(Modifier.isStatic(modifiers))
					staticModifier = "static ";

				writer.write("\tvar " + staticModifier + fieldType + " " + theField + "\r\n");
				}
		}
	}//end writeFields


	/*************************************************************************
	/**
    * Helper method for writeSpec which reflects constructors
     */
    private static void writeConstructors(Writer writer) throws IOException
    {
		Constructor[] constructors = _theClass.getConstructors();
		Constructor constructor;
		String specEntry;
		for(int i = 0; i < constructors.length; i++) {
			specEntry = new String("");
			constructor = constructors[i];
			
			//generate the constructor and class name
			int modifiers = constructor.getModifiers();
			if(Modifier.isPublic(modifiers)) {
				String constructorName = constructor.getName();
				// Keeps the simple name, so "java.util.ArrayList" gives the entry "method
				// java.util.ArrayList ArrayList(int p0)".
				constructorName = constructorName.substring(constructorName.lastIndexOf('.')+1);
				specEntry += "\tmethod " + constructor.getName() + " " + constructorName + "(";
			}	
			else
				continue;	//do not use constructors that are not publicly available
				
			//process constructor parameters	
			boolean skip = false;
			Class[] param = constructor.getParameterTypes();
			// If any parameter is an array, the whole constructor is dropped and its partly built
			// entry is thrown away.
			for(int j = 0; j < param.length; j++) {
				if(j != 0)
					specEntry += ",";
				String paramName = param[j].getName();
				
				if(paramName.indexOf('[') != -1){
					skip = true;							
					break;		//skip arrays
				}
				// Parameters are named p0, p1, ... by position, because only their types are
				// reflected.
				specEntry += paramName + " p" + j;
			}
			
			if(!skip) {
				specEntry += ")\r\n";
				writer.write(specEntry);
			}
		}
	} //end writeConstructors
	

	/*************************************************************************
	/**
    * Helper method for writeSpec which reflects methods
     */
    private static void writeMethods(Writer writer) throws IOException
    {
		// This includes public methods inherited from superclasses and Object.
		Method[] methods = _theClass.getMethods();	//gets all the public methods of the class
		Method method;
		String staticModifier;
		String specEntry;
		
		for(int i = 0; i < methods.length; i++) {
			specEntry = new String("");
			method = methods[i];
			staticModifier = new String("");
			
			//generate full reflect name of the method
			int modifiers = method.getModifiers();	
			if(Modifier.isPublic(modifiers)) {
				String methodName = method.getName();
				// The trailing space separates the return type from the method name in the entry.
				String returnType = method.getReturnType().getName() + " ";
				
				if(returnType.indexOf('[') != -1)
					continue;	//skip arrays
				if(Modifier.isStatic(modifiers))
					staticModifier = "static ";
					
				specEntry +=  "\tmethod " + staticModifier + returnType + methodName + "(";
			}
			else 
				continue;	//do not use non-public methods
			
			//process method parameters
			boolean skip = false;
			Class[] param = method.getParameterTypes();
			for(int j = 0; j < param.length; j++) {
				if(j != 0)
					specEntry += ",";
				String paramName = param[j].getName();
				if(paramName.indexOf('[') != -1){
					skip = true;						
					break;		//skip arrays
				}
				specEntry += paramName + " p" + j;
			}
			
			if(!skip) {
				specEntry += ")\r\n";
				writer.write(specEntry);
			}
		}
	}//end writeMethods


	/*************************************************************************
	/**
	 * Writes passed in string and path in the auto_error file
	 */
	private static void writeErrorLog(String errorString)
	{
		FileWriter theWriter = null;
		try {
			File theFile = new File(_specPath);
			String filePath = theFile.getParent();
			// The error log is written next to the spec file and replaces any earlier log.
			theWriter = new FileWriter(new File(filePath, "auto_error.txt"), false);
			theWriter.write(errorString);
			theWriter.close();
		} catch (IOException except) {
			System.out.println("Error writing error log.");
		}
	}


	/*************************************************************************/
	/**
    * Main program.
    */
    public static void main(String args[])
    {
		readParameters(args);
		if(_specPath == null) {
			System.out.println("No spec file given with -o <spec>.");
			System.exit(-1);//fail
		}
		
		// An empty path means no -cl option was given.
		if(!_classList.equals(""))
			loadClassList();
		
		// All specs are buffered in memory first, so the spec file is untouched if any class
		// fails.
		StringWriter theWriter = new StringWriter();
		
		//generate the specs
		try {
			Iterator i = _classes.iterator();
			while(i.hasNext()) {
				String className = (String)i.next();
				loadClass(className);
				writeSpec(theWriter, className);
			}
		} catch (Exception e) {
			writeErrorLog(e.getMessage());
			System.out.println("\nError generating class spec: " + e.getMessage());
			System.exit(-1);//fail
		}
		
		//output to spec file
		FileWriter fWriter = null;
		try {
			// With -a the specs are added to the end of the existing file; otherwise the file is
			// replaced.
			fWriter = new FileWriter(_specPath, _append);
			fWriter.write(theWriter.toString());
			fWriter.close();
		} catch (IOException except) {
			System.out.println("Error writing class spec file: " + except.getMessage());
		}	
    }
}
