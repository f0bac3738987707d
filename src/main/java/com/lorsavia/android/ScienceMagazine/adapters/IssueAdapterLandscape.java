/*
 * Declares an empty class with no fields or methods.
 */
package com.lorsavia.android.ScienceMagazine.adapters;

public class IssueAdapterLandscape {
}
