// Stand-in for the VK SDK's VKResponse (the app bundles the VK SDK under its own package; the SDK
// is not available here): the answer to a VK request. The stand-in never gets one, as its
// requests always fail.
package ru.prinoto.stickman.social.vk.api;

public class VKResponse {
}
