/*
 * Short names for the two ViewGroup layout sizes used by views.
 */
package eu.lanlevik.monolith

import android.view.ViewGroup

// Layout param shorthands.
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
