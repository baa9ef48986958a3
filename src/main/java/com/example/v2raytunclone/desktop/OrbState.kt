/*
 * Four connection stages: idle, connecting, connected, failed.
 */
package com.example.v2raytunclone.desktop

enum class OrbState { Idle, Connecting, Connected, Failed }
