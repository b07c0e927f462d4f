package com.pelroria.im.controller;

import android.app.ListActivity;

/**
 * Base of the app's list screens: a ListActivity, so the layout holds android:id/list.
 */
public abstract class AbstractPelroriaListActivity extends ListActivity {
}
