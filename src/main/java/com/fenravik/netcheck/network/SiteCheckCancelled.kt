/*
 * Defines an unchecked exception that signals a cancelled site check, always with a fixed message.
 */
package com.fenravik.netcheck.network

class SiteCheckCancelled : RuntimeException("Проверка сайтов отменена")
