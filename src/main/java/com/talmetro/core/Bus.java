package com.talmetro.core;

/**
 * Interface de communication entre les modules (CPU, RAM, Disk, GPU, etc.).
 * Le bus est partagé et permet aux modules de lire/écrire en mémoire
 * et d'accéder à l'horloge globale.
 */
public interface Bus {

    /**
     * Registers moduleName for the address range of size units beginning at start.
     */
    void attach(String moduleName, int start, int size);

    /**
     * Lit un octet à l'adresse donnée.
     * @param addr Adresse mémoire
     * @return Octet lu
     */
    byte read(int addr);

    /**
     * Écrit un octet à l'adresse donnée.
     * @param addr Adresse mémoire
     * @param value Valeur à écrire
     */
    void write(int addr, byte value);

    /**
     * Lit un mot.
     */
    int readWord(int addr);

    /**
     * Écrit un mot.
     */
    void writeWord(int addr, int value);

    /**
     * Retourne le module associé à un périphérique logique (disk, video, etc.)
     * @param deviceName Nom logique du périphérique
     * @return Le module correspondant
     */
    ModuleInstance getDevice(String deviceName);

    /**
     * Retourne l’horloge globale du bus en cycles.
     */
    long clock();

    /**
     * Fait avancer l’horloge d’un tick logique.
     * @return Le nouveau temps global
     */
    long tick();

    /**
     * Réinitialise le bus.
     */
    void reset();
}
