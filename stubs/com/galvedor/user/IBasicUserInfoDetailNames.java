// Stand-in for the runtime library type com.galvedor.user.IBasicUserInfoDetailNames (no registry serves it).
package com.galvedor.user;

/**
 * Names of the basic user details kept by the licence system.
 */
public interface IBasicUserInfoDetailNames {
}
