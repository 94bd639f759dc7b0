/*
 * Intent subclass that adds no members, so it behaves as a plain Intent.
 */
package nl.raltezo.android.fractals;

import android.content.Intent;

public class ShareIntent extends Intent {
}
