// Stand-in for the PiracyChecker library's errors: only the signing check's is made here.
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError {
    SIGNATURE_NOT_VALID
}
