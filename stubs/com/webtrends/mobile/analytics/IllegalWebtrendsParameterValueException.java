// Stand-in for the Webtrends SDK's parameter exception (not served).
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends RuntimeException {
}
