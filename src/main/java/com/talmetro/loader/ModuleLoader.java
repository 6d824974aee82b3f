package com.talmetro.loader;

import com.talmetro.core.ModuleInstance;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Главный загрузчик модулей CBE.
 * Автоматически определяет тип файла:
 * - Директория = source module
 * - Файл .cbeplugin = compiled module (бинарный)
 */
public class ModuleLoader {
    
    private final SourceModuleLoader sourceLoader;
    private final CompiledModuleLoader compiledLoader;
    
    public ModuleLoader() {
        this.sourceLoader = new SourceModuleLoader();
        this.compiledLoader = new CompiledModuleLoader();
    }
    
    /**
     * Загрузить модуль по пути.
     * Автоопределение по типу (папка / .cbeplugin).
     */
    public ModuleInstance load(Path path) throws ModuleLoadException {
        // Directories always go to the source loader, whatever their name. Files must end in
        // .cbeplugin, compared without case, so MOD.CBEPLUGIN is accepted.
        if (!Files.exists(path)) {
            throw new ModuleLoadException("Path does not exist: " + path.toAbsolutePath());
        }
        if (Files.isDirectory(path)) {
            return sourceLoader.load(path);
        } else {
            String fileName = path.getFileName().toString().toLowerCase();
            if (fileName.endsWith(".cbeplugin")) {
                return compiledLoader.load(path);
            } else {
                throw new ModuleLoadException("Unknown module file format: " + fileName);
            }
        }
    }
    
    /**
     * Загрузить source-модуль (папка).
     */
    public ModuleInstance loadSource(Path dir) throws ModuleLoadException {
        // Skips detection; the path goes to the source loader as given.
        return sourceLoader.load(dir);
    }
    
    /**
     * Загрузить скомпилированный модуль (.cbeplugin).
     */
    public ModuleInstance loadCompiled(Path file) throws ModuleLoadException {
        return compiledLoader.load(file);
    }
}
