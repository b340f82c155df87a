/*
 * Holds a time as whole seconds plus microseconds, both plain ints.
 */
package com.telverel.wps;

class timeval
{
	int	tv_sec;
	int	tv_usec;
}
