/*
 * Declares an app-specific FileProvider subclass with no behaviour of its own.
 */
package ta.smestorageg.utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
