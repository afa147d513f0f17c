-- Address look-ups (readfrommiddb: database MiDPOI, readfrommildb: database MiLPOI): the tables their queries read,
-- with a few rows. Loaded into both databases; see README (Address and datalist look-ups).
set client_min_messages = warning;
drop table if exists gemeinden, strassen, pois, haltestellen, gemeinden_de_fr_be;

create table gemeinden (gkz integer primary key, gemeinde varchar(100) not null);
create table strassen (idstn integer primary key, gkz integer not null, stn varchar(100) not null,
	ort varchar(100) not null, ot varchar(100) not null);
create table pois (id integer primary key, idgkz integer not null, name varchar(100) not null,
	plz varchar(5) not null, ort varchar(100) not null, ot varchar(100) not null, str_hnr varchar(100) not null);
create table haltestellen (id integer primary key, haltestelle varchar(100) not null);
create table gemeinden_de_fr_be (id integer primary key, land integer not null, gemeinde varchar(100) not null);

insert into gemeinden values (6412000, 'Frankfurt am Main'), (6434001, 'Bad Homburg vor der Höhe'),
	(9673147, 'Ostheim vor der Rhön'), (6440003, 'Bad Vilbel'), (11000000, 'Berlin');
insert into strassen values (1, 6412000, 'Hauptstraße', 'Frankfurt am Main', 'Höchst'),
	(2, 6412000, 'Hauptstraße', 'Frankfurt am Main', 'Bergen-Enkheim'), (3, 6412000, 'Zeil', 'Frankfurt am Main', ''),
	(4, 11000000, 'Hauptstraße', 'Berlin', 'Schöneberg');
insert into pois values (1, 6412000, 'Römer', '60311', 'Frankfurt am Main', 'Altstadt', 'Römerberg 23'),
	(2, 6412000, 'Senckenberg Naturmuseum', '60325', 'Frankfurt am Main', 'Westend', 'Senckenberganlage 25'),
	(3, 11000000, 'Rotes Rathaus', '10178', 'Berlin', 'Mitte', 'Rathausstraße 15');
insert into haltestellen values (1, 'Frankfurt (Main) Hauptbahnhof'), (2, 'Frankfurt-Höchst Bahnhof'),
	(3, 'Berlin Hauptbahnhof');
insert into gemeinden_de_fr_be values (1, 1, 'Aachen'), (2, 1, 'Frankfurt am Main'), (3, 2, 'Paris'),
	(4, 2, 'Lille'), (5, 3, 'Bruxelles'), (6, 3, 'Liège');
