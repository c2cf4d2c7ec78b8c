/*
 * Stand-in for the Cocos engine's activity (the engine is not part of this project): a plain
 * Activity that the game's activity extends.
 */
package com.cocos.lib;

import android.app.Activity;

/**
 * Empty here, unlike Cocos, whose activity sets up the engine and its render surface.
 */
public class CocosActivity extends Activity {
}
