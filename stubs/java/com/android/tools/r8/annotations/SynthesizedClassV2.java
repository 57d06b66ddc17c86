package com.android.tools.r8.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for R8's marker annotation of synthesized classes (here XSLFShapeContainer$_CC), which no served
 * artifact holds. It only records the kind of synthetic class and the R8 version hash.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SynthesizedClassV2 {
	int kind();

	String versionHash();
}
