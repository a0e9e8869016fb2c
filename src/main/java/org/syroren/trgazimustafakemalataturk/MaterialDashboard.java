/*
 * Extends Dashboard without adding any members of its own.
 */
package org.syroren.trgazimustafakemalataturk;

public interface MaterialDashboard extends Dashboard {

}
