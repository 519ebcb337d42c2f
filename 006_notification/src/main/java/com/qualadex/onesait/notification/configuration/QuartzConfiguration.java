/*
 * Declares an empty class with no members or annotations.
 */
package com.qualadex.onesait.notification.configuration;

public class QuartzConfiguration {

}
