package com.talmetro;

public final class R {
    private R() { /* empêche l'instanciation */ }
}
