CREATE TABLE IF NOT EXISTS books (
    _id INTEGER PRIMARY KEY,
    nombre TEXT NOT NULL,
    orden INTEGER NOT NULL,
    capitulos INTEGER NOT NULL
);
CREATE TABLE IF NOT EXISTS verses (
    _id INTEGER PRIMARY KEY,
    libro INTEGER NOT NULL,
    capitulo INTEGER NOT NULL,
    numero INTEGER NOT NULL,
    texto TEXT NOT NULL,
    mark INTEGER NOT NULL DEFAULT 0,
    bis INTEGER NOT NULL DEFAULT 0,
    fav INTEGER NOT NULL DEFAULT 0,
    notas TEXT,
    date TEXT,
    UNIQUE (libro, capitulo, numero)
);
CREATE TABLE IF NOT EXISTS headlines (
    orden INTEGER NOT NULL,
    capitulo INTEGER NOT NULL,
    numero INTEGER NOT NULL,
    texto TEXT NOT NULL,
    PRIMARY KEY (orden, capitulo, numero)
);
CREATE TABLE IF NOT EXISTS comments (
    orden INTEGER NOT NULL,
    capitulo INTEGER NOT NULL,
    numero INTEGER NOT NULL,
    texto TEXT NOT NULL,
    PRIMARY KEY (orden, capitulo, numero)
);
