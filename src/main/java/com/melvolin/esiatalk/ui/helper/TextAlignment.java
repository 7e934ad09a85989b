/*
 * Four-value enum naming text alignments: left, right, justified, center.
 */
package com.melvolin.esiatalk.ui.helper;

public enum TextAlignment {
    LEFT, RIGHT, JUSTIFIED, CENTER;
}
