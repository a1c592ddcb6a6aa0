// Stand-in for the platform's SdkDeprecated: marks an API kept for old callers.
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkDeprecated {
}
