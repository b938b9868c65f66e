/**
 * Template for the reduced war: ReduceWarGen.xml replaces each token before compiling it.
 */
public class ConstantsCommon {

	public static final String APP_NAME = "@APP_NAME@";

	public static final String APP_VERSION = "@APP_VERSION@";

	public static final String BUILD_DATE = "@BUILD_DATE@";

	public static final String INTERNAL_BUILD_DAY = "@INTERNAL_BUILD_DAY@";

}
