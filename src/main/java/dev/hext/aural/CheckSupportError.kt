package dev.hext.aural
