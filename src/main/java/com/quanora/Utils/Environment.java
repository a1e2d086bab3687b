package com.quanora.Utils;

/**
 * Target brands; MobileActivity builds its home URL with LORLARIX.
 */
public enum Environment
{
    SKY,
    SKY_SPORT,
    SKY_SHOW,
    SKY_STORE,
    LORLARIX,
    SUNRISE,
    SALT
}
