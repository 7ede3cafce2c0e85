// Stand-in for Play Core's review info: the Play Store is not here, so it carries nothing.
package com.google.android.play.core.review;

public class ReviewInfo {
}
