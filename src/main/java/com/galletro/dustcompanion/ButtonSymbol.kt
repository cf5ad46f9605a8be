/*
 * Names the symbols that buttons can show, pairing most of them with a Material filled icon and
 * leaving the rest with a null vector. The companion maps marker name strings onto these
 * constants, so map markers and buttons draw from one symbol set.
 */
package com.galletro.dustcompanion

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** Symbols available for buttons, each with an optional Material icon vector. */
enum class ButtonSymbol(val vector: ImageVector? = null) {
    /**
     * Several constants share one icon: Login and Logout both use ExitToApp, Pin and Locate both
     * use LocationOn, and Join and Next both use ArrowForward. The vector alone therefore cannot
     * tell these symbols apart.
     */
    Menu(Icons.Default.Menu), Back(Icons.Default.ArrowBack), Info(Icons.Default.Info),
    Person(Icons.Default.Person), Login(Icons.Default.ExitToApp),
    Logout(Icons.Default.ExitToApp), Settings(Icons.Default.Settings),
    Save(Icons.Default.Check), Add(Icons.Default.Add), Join(Icons.Default.ArrowForward),
    Pin(Icons.Default.LocationOn), Chat(Icons.Default.Email), Locate(Icons.Default.LocationOn),
    Retry(Icons.Default.Refresh), Close(Icons.Default.Close),
    Next(Icons.Default.ArrowForward), Edit(Icons.Default.Edit),
    Delete(Icons.Default.Delete), Remove(Icons.Default.Clear), Send(Icons.Default.Send),
    Up(Icons.Default.KeyboardArrowUp), Down(Icons.Default.KeyboardArrowDown),
    Share(Icons.Default.Share), Play(Icons.Default.PlayArrow), Star(Icons.Default.Star),
    // Symbols without a Material icon vector.
    Pause, Stop, Offline, Copy, Group, Compass, Circle, Triangle, Diamond, Flag, Expand;

    /**
     * marker matches exact lowercase names only, so "Star" or an empty string falls back to Pin.
     * Of the five named shapes, only "star" yields a symbol with a vector; circle, triangle,
     * diamond and flag map to constants whose vector is null.
     */
    companion object {
        /** Maps a map-marker name to its symbol, falling back to Pin. */
        fun marker(name: String) = when (name) {
            "circle" -> Circle; "triangle" -> Triangle; "diamond" -> Diamond; "flag" -> Flag
            "star" -> Star; else -> Pin
        }
    }
}
