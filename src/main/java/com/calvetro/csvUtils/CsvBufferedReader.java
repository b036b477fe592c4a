package com.calvetro.csvUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Clase para procesar archivos CSV. 
 * <br>Utiliza BufferedReader para mejor rendimiento, por eso se asume que los datos están ajustados.
 * <br>
 * Se asume que:
 * <ul>
 * <li> El valor de separador es el contenido si se indica al constructor, no lo busca de forma
 * inteligente.
 * <li> Los valores de las variables están ajustados entre sí, es decir, si una cadena se encapsula
 * por comillas dobles todas las cadenas del archivo estarán encapsuladas de la misma forma.
 * <li>Las cadenas se pueden encapsular con " o no hacerlo.
 * </ul>
 * 
 * <br>Ejemplos:
 * <ul>
 * <li> 5.8; ACGTCTCT; TRE
 * <li> 5.9; AGGTCCGT; TRE(C23)
 * </ul>
 */
public class CsvBufferedReader
{
	/** Archivo csv a leer */
	private File fileInput;
	
	/** Tipos de separadores válidos */
	public static final char SEPARATOR_TAB		= '\t';
	public static final char SEPARATOR_SPACE	= ' ';
	public static final char SEPARATOR_COLON	= ':';
	public static final char SEPARATOR_SEMICOLON= ';';

	/** Tipos de encapsulación válidos */
	public static final char QUOTES_NONE		= 'N';
	public static final char QUOTES_SINGLE		= '\'';
	public static final char QUOTES_DOUBLE		= '\"';
	
	/** Separador utilizado */
	private char separator = SEPARATOR_SEMICOLON;
	
	/** Cadena de caracteres que encapsula los atributos */
	private char quotes= QUOTES_DOUBLE; // por defecto

	
	/** Caracter de escape en las líneas */
	public static final char ESCAPE= '\\';
	
	/** Lector de entrada */
	private BufferedReader reader;
	
	
	
	/**
	 * The separator and quote characters are used as given; nothing detects them from the file.
	 */
	public CsvBufferedReader(File fileInput, char separator, char quotes)
	{
		this.fileInput= fileInput;
		this.separator= separator;
		this.quotes= quotes;
	}

	public void open() throws FileNotFoundException
	{
		// open
		reader= new BufferedReader(new FileReader(fileInput));
	}

	
	/**
	 * Abre el lector si aún no está abierto y retorna el número de líneas totales del archivo,
	 * sin mover el lector
	 */
	public int getLineCount() throws IOException
	{
		if (reader == null)
		{
			this.open();
		}
		
		return getLineCount(fileInput);
	}
	
	/**
	 * Retorna el número de líneas totales del archivo 
	 */
	public static int getLineCount(File fileInput) throws IOException
	{
		// Uses its own reader, so the position of the instance reader does not move. Blank lines
		// are counted too, although readLine skips them.
		int counter= 0;
		
		// reader nuevo para no mezclar con el de la clase
			BufferedReader readerCounter;
			
			// leer línea a línea
			readerCounter= new BufferedReader(new FileReader(fileInput));
		
			try 
			{
			     while (readerCounter.readLine() != null)
			         counter++;
		    }
		    finally { readerCounter.close(); }
		
		return counter;
	}
	
	
	/**
	 * Retorna un array con las columnas leídas en la línea actual
	 * @return un array de String con el contenido de las columnas
	 * @throws IOException 
	 */
	public List<String> readLine() throws IOException
	{
		// Returns null once the end of the file is reached. Lines are trimmed only at their ends,
		// so "5.8; ACGTCTCT; TRE" split on ';' gives "5.8", " ACGTCTCT" and " TRE" with the inner
		// spaces kept. No comment character is recognised here.
		List<String> listColumns = null;
		String line;
		
		
		// The file is opened on the first read if open was not called before.
		if (reader == null)
			open();

		line= reader.readLine();
		// saltarse todas las líneas en blanco (no se cuentan)
		while( line != null)
		{
			// trim
			line= line.trim();
			// parsear la línea si no está vacía
			if (! line.isEmpty())
			{
				listColumns= parseLine(line);
				break;
			}
			
			// leer siguiente línea
			line= reader.readLine();
		}
		
		return listColumns;
	}
	
	
	private List<String> parseLine(String line)
	{
		List<String> listColumns= new ArrayList<String>();
		boolean quoteOpen= false;
		char c;
		
		// parsear la línea eliminando las comillas finales y los separadores
		// el tamaño de la línea
		int len= line.length();
		// buffer de la columna a ir almacenando
		StringBuilder currentColumn = new StringBuilder();
		
		// A backslash right before the separator keeps it as text even outside quotes, so a\;b
		// gives the single column a;b.
		for (int i=0; i<len; i++)
		{
			// obtener caracter actual
			c= line.charAt(i);
			
			// A quote preceded by a backslash is kept as text. Any other quote only toggles
			// quoteOpen and is not copied. QUOTES_NONE is no quote character.
			if (c == quotes && quotes != QUOTES_NONE)
			{
				// revisar si cometió el error de poner una comilla escapada
				if ( (i>0) && (line.charAt(i-1) == ESCAPE) )
				{
					// era para escapar
					currentColumn.append(c);
				}
				else
				{
					quoteOpen= !quoteOpen;
				}
			}
			else if (c == separator)
			{
				// revisar si cometió el error de escapar un separador
				if((i>0) && (line.charAt(i-1) == ESCAPE))
					currentColumn.append(c);
				else
				{
					if (quoteOpen)
					{
						// es un caracter de la cadena
						currentColumn.append(c);
					}
					else
					{
						// separador válido si las comillas no están abiertas
						listColumns.add(currentColumn.toString());
						// borrar contenido de la columna actual
						currentColumn= new StringBuilder();
					}
				}
			}
			else if (c == ESCAPE)
			{
				// revisar si tenía clara la intención de escapar
				if((i>0) && (line.charAt(i-1) == ESCAPE))
					currentColumn.append(c);
			}
			else
			{
				// caso contrario, incluir caracter en la columna
				currentColumn.append(c);
			}
		}

			
		// la última columna se agrega sea quoteOpen o no
		listColumns.add(currentColumn.toString());


		// A line with n separators that are neither escaped nor inside quotes gives n+1 columns.
		return listColumns;
	}
	
	/**
	 * Libera el control sobre el archivo, cerrando el lector
	 * @throws IOException 
	 */
	public void close() throws IOException
	{
		if (reader != null)
			reader.close();
	}

}
