package unnamed;

import org.scilab.forge.jlatexmath.JMathTeXException;

/**
 * Exception that will be thrown if no
 * value is mapped to the requested
 * text style.
 * 
 */
public class MissingTextStyleException extends JMathTeXException{
	private static final long serialVersionUID = 4887043712790844966L;

	/**
	 * textStyle is concatenated as given, so a null value appears as the text null.
	 */
	public MissingTextStyleException(final String textStyle){
		super("No mapping found for the text style '" + textStyle 
				+ "'! Insert a <TextStyleMapping>-element in 'DefaultTeXFont.xml'.");
	}
	
	
}
