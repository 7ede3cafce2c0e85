// Stand-in for the PiracyChecker library's pirate app: the stand-in knows none.
package com.github.javiersantos.piracychecker.enums;

public class PirateApp {
}
