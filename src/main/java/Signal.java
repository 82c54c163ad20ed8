/**
 * Line names a client sends, matched by Main's consumeData to key presses.
 */
public class Signal {

	public static final String leftArrow = "leftArrow";
	public static final String rightArrow = "rightArrow";
	public static final String upArrow = "upArrow";
	public static final String downArrow = "downArrow";
	public static final String goTo = "goTo";

}
