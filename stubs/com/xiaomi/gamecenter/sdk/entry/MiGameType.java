/*
 * Stand-in for the Xiaomi game center SDK's kinds of game.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum MiGameType {
    offline
}
