/* Stand-in for the maker's reporting engine exception. */
package com.qualara.er.exception;

public class ERException extends Exception {
}
