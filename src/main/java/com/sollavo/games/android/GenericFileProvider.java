/*
 * Empty subclass that takes all of its behaviour from the support-library FileProvider.
 */
package com.sollavo.games.android;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
