// Stand-in for the VK SDK's VKWallPostResult (the app bundles the VK SDK under its own package;
// the SDK is not available here): the result model a wall.post request is parsed into.
package ru.prinoto.stickman.social.vk.api.model;

public class VKWallPostResult {
}
