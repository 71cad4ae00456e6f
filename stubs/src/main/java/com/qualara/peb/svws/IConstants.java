/* Stand-in for the maker's constants interface; the SPD code uses none of them. */
package com.qualara.peb.svws;

public interface IConstants {
}
