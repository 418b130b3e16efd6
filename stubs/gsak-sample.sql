-- Small sample of a GSAK database (sqlite.db3), a stand-in for a file made by the GSAK desktop
-- program, for tests and the first start. Only the tables and columns the app reads or writes.
-- Build: sqlite3 sqlite.db3 < gsak-sample.sql   (no gsaknocase collation: plain sqlite3 lacks it)

CREATE TABLE Caches (Code TEXT PRIMARY KEY NOT NULL, Name TEXT, CacheType TEXT, Container TEXT,
  Difficulty REAL, Terrain REAL, Latitude TEXT, Longitude TEXT, LatOriginal TEXT DEFAULT '0.0',
  LonOriginal TEXT DEFAULT '0.0', OwnerName TEXT, PlacedBy TEXT, PlacedDate TEXT, Country TEXT,
  State TEXT, County TEXT, Found INTEGER DEFAULT 0, Archived INTEGER DEFAULT 0,
  TempDisabled INTEGER DEFAULT 0, HasCorrected INTEGER DEFAULT 0, UserFlag INTEGER DEFAULT 0,
  DNF INTEGER DEFAULT 0, FTF INTEGER DEFAULT 0, IsPremium INTEGER DEFAULT 0,
  IsOwner INTEGER DEFAULT 0, HasTravelBug INTEGER DEFAULT 0, HasUserNote INTEGER DEFAULT 0,
  FavPoints INTEGER DEFAULT 0, Distance REAL, CacheId TEXT, FoundByMeDate TEXT DEFAULT '',
  DNFDate TEXT DEFAULT '', UserNoteDate TEXT DEFAULT '', LastUserDate TEXT DEFAULT '');
CREATE TABLE CacheMemo (Code TEXT PRIMARY KEY NOT NULL, LongDescription TEXT,
  ShortDescription TEXT, Hints TEXT, UserNote TEXT);
CREATE TABLE Waypoints (cParent TEXT NOT NULL, cCode TEXT NOT NULL, cPrefix TEXT, cName TEXT,
  cType TEXT, cLat TEXT, cLon TEXT, cByUser INTEGER DEFAULT 0, cDate TEXT,
  cFlag INTEGER DEFAULT 0, sB1 INTEGER DEFAULT 0, PRIMARY KEY (cParent, cCode));
CREATE TABLE WayMemo (cParent TEXT NOT NULL, cCode TEXT NOT NULL, cComment TEXT, cUrl TEXT,
  PRIMARY KEY (cParent, cCode));
CREATE TABLE Logs (lParent TEXT NOT NULL, lLogId INTEGER NOT NULL, lType TEXT, lBy TEXT,
  lDate TEXT, lTime TEXT DEFAULT '', lLat TEXT DEFAULT '', lLon TEXT DEFAULT '',
  lEncoded INTEGER DEFAULT 0, lownerid INTEGER DEFAULT -1, lHasHtml INTEGER DEFAULT 0,
  lIsowner INTEGER DEFAULT 0, PRIMARY KEY (lParent, lLogId));
CREATE TABLE LogMemo (lParent TEXT NOT NULL, lLogId INTEGER NOT NULL, lText TEXT,
  PRIMARY KEY (lParent, lLogId));
-- The detail screen reads logs from LogsAll, so it also sees logs the app adds to Logs/LogMemo.
CREATE VIEW LogsAll AS SELECT L.*, M.lText FROM Logs L
  LEFT JOIN LogMemo M ON M.lParent = L.lParent AND M.lLogId = L.lLogId;
CREATE TABLE Attributes (aCode TEXT NOT NULL, aId INTEGER, aInc INTEGER);
CREATE INDEX AttributesCode ON Attributes (aCode);
CREATE TABLE CacheImages (iCode TEXT NOT NULL, iName TEXT, iDescription TEXT, iImage TEXT);
-- User fields: Solved is yes/no by its declared type, Checked by its sampled true/false values,
-- Tag is a text field.
CREATE TABLE Custom (cCode TEXT PRIMARY KEY NOT NULL, Solved BOOLEAN, Checked TEXT, Tag VARCHAR(40));

INSERT INTO Caches (Code, Name, CacheType, Container, Difficulty, Terrain, Latitude, Longitude,
  LatOriginal, LonOriginal, OwnerName, PlacedBy, PlacedDate, Country, State, County, Found,
  Archived, TempDisabled, HasCorrected, UserFlag, DNF, FTF, IsPremium, IsOwner, HasTravelBug,
  HasUserNote, FavPoints, Distance, CacheId, FoundByMeDate, DNFDate, UserNoteDate) VALUES
('GC1ABCD','Nyhavns skjulte skat','T','Small',1.5,1.5,'55.67985','12.59070','0.0','0.0','Havnefogeden','Havnefogeden','2012-05-01','Denmark','Hovedstaden','København',1,0,0,0,0,0,1,0,0,0,0,12,2.3,'3001001','2024-06-15','',''),
('GC2BCDE','Rundetårns trapper','M','Regular',2.5,2,'55.68135','12.57570','0.0','0.0','Tårnvægteren','Tårnvægteren','2015-09-12','Denmark','Hovedstaden','København',0,0,0,0,0,0,0,0,0,1,1,40,1.4,'3001002','','','2025-01-02'),
('GC3CDEF','H.C. Andersens gåde','U','Micro',4,1.5,'55.68320','12.58010','55.68410','12.57830','Æventyreren','Æventyreren','2018-04-02','Denmark','Hovedstaden','København',0,0,0,1,0,0,0,1,0,0,1,25,1.9,'3001003','','','2024-12-01'),
('GC4DEFG','Strandvejens brevkasse','B','Small',2,2,'55.73410','12.58030','0.0','0.0','Kystløberen','Kystløberen','2009-07-20','Denmark','Hovedstaden','Gentofte',0,1,0,0,0,0,0,0,0,0,0,3,7.2,'3001004','','',''),
('GCA1B2C','Kongens Have challenge','U','Other',3,1,'55.68540','12.57940','0.0','0.0','Udfordreren','Udfordreren','2020-03-14','Denmark','Hovedstaden','København',0,0,0,0,0,1,0,0,0,0,0,8,2.0,'3001010','','2024-11-03',''),
('GC5EFGH','Mols Bjerge earthcache','R','Other',2,3.5,'56.21670','10.56670','0.0','0.0','Geologen','Geologen','2014-08-30','Denmark','Midtjylland','Syddjurs',0,0,0,0,1,0,0,0,0,0,0,57,33.5,'3001005','','',''),
('GC6FGHI','Den Gamle By Wherigo','I','Other',2,1.5,'56.15860','10.19190','0.0','0.0','Købmanden','Købmanden','2016-05-05','Denmark','Midtjylland','Aarhus',0,0,1,0,0,0,0,0,0,0,0,17,1.1,'3001006','','',''),
('GC7GHIJ','Aarhus Ø virtual','V','Virtual',1,1,'56.15600','10.21200','0.0','0.0','Havnebo','Havnebo','2017-10-10','Denmark','Midtjylland','Aarhus',0,0,0,0,0,0,0,1,0,0,0,90,0.8,'3001007','','',''),
('GC8HIJK','Aarhus Geocaching Event','E','Other',1,1,'56.15300','10.20300','0.0','0.0','Eventholdet','Eventholdet','2025-08-23','Denmark','Midtjylland','Aarhus',0,0,0,0,0,0,0,0,0,0,0,0,0.5,'3001008','','',''),
('GC9JKLM','Moesgaard skovskat','T','Large',1.5,2.5,'56.08700','10.22800','0.0','0.0','Testbruger','Testbruger','2019-06-01','Denmark','Midtjylland','Aarhus',0,0,0,0,0,0,0,0,1,0,0,5,7.4,'3001009','','','');

INSERT INTO CacheMemo (Code, LongDescription, ShortDescription, Hints, UserNote) VALUES
('GC1ABCD','<p>En lille dåse ved <b>kanalen</b>. Husk pen.</p>','Hurtig cache i Nyhavn.','Under bænken',''),
('GC2BCDE','<p>Tæl trinene på vej op.</p><p>Additional Waypoints</p><p>PK2BCDE - Parkering</p>','Multi med to stadier.','Magnetisk','Stadie 1 giver A=3.'),
('GC3CDEF','<p>Løs gåden om den lille havfrue. Koordinaterne i toppen er ikke cachen.</p>','Mystery – løs gåden hjemme.','','Løst: N55 40.992 E12 34.806'),
('GC4DEFG','<p>Stempel og logbog i kassen.</p>','','Bag stenen',''),
('GCA1B2C','Find 10 caches i Kongens Have samme dag, og log her.','','',''),
('GC5EFGH','<p>Besvar spørgsmålene om istidslandskabet og send svar til ejeren.</p>','Earthcache om istiden.','',''),
('GC6FGHI','<p>Hent cartridge på wherigo.com og start ved porten.</p>','','Kræver Wherigo-app',''),
('GC7GHIJ','Besøg stedet og svar på spørgsmålet.','','',''),
('GC8HIJK','<p>Kom og mød andre geocachere. Kaffe på kanden.</p>','Event 23. august.','',''),
('GC9JKLM','<p>Stor kasse i skoven bag museet.</p>','','Ved den væltede bøg','');

INSERT INTO Waypoints (cParent, cCode, cPrefix, cName, cType, cLat, cLon, cByUser, cDate, cFlag, sB1) VALUES
('GC2BCDE','PK2BCDE','PK','Parkering','Parking Area','55.68050','12.57400',0,'2015-09-12',0,0),
('GC2BCDE','S12BCDE','S1','Stadie 1','Physical Stage','55.68140','12.57590',0,'2015-09-12',0,0),
('GC2BCDE','U1A2B3C','U1','Min markering','Reference Point','55.68100','12.57650',1,'2025-01-02',1,0),
('GC3CDEF','FN3CDEF','FN','Final','Final Location','55.68320','12.58010',0,'2018-04-02',0,0),
('GC5EFGH','PK5EFGH','PK','P-plads','Parking Area','56.21500','10.56300',0,'2014-08-30',0,0);

INSERT INTO WayMemo (cParent, cCode, cComment, cUrl) VALUES
('GC2BCDE','PK2BCDE','Gratis parkering om aftenen.','https://coord.info/PK2BCDE'),
('GC2BCDE','S12BCDE','Tæl vinduerne.','https://coord.info/S12BCDE'),
('GC2BCDE','U1A2B3C','Mulig final?',''),
('GC3CDEF','FN3CDEF','','https://coord.info/FN3CDEF'),
('GC5EFGH','PK5EFGH','','https://coord.info/PK5EFGH');

-- Positive ids come from geocaching.com; the negative id is a log written by the app (pending).
INSERT INTO Logs (lParent, lLogId, lType, lBy, lDate, lTime, lHasHtml, lIsowner) VALUES
('GC1ABCD',900000101,'Found it','Testbruger','2024-06-15','14:05:00',1,0),
('GC1ABCD',900000102,'Found it','Kattekilde','2024-05-02','',0,0),
('GC1ABCD',900000103,'Publish Listing','Reviewer','2012-05-01','',0,0),
('GC2BCDE',900000201,'Didn''t find it','Søgeren','2024-09-01','',0,0),
('GC2BCDE',900000202,'Found it','Bjørn72','2024-08-20','',1,0),
('GC2BCDE',-1735732800000,'Write note','','2025-01-02','10:15:00',0,1),
('GC3CDEF',900000301,'Found it','Gådeløser','2024-03-11','',0,0),
('GC4DEFG',900000401,'Archive','Reviewer','2023-02-01','',0,0),
('GCA1B2C',900000501,'Didn''t find it','Testbruger','2024-11-03','',0,0),
('GC6FGHI',900000601,'Temporarily Disable Listing','Købmanden','2025-03-01','',0,1),
('GC8HIJK',900000801,'Will Attend','Bjørn72','2025-07-01','',0,0),
('GC9JKLM',900000901,'Publish Listing','Reviewer','2019-06-01','',0,0);

INSERT INTO LogMemo (lParent, lLogId, lText) VALUES
('GC1ABCD',900000101,'<p>Fundet i solskin. <b>TFTC!</b></p>'),
('GC1ABCD',900000102,'Hurtigt fund, tak for cachen.'),
('GC1ABCD',900000103,'Published'),
('GC2BCDE',900000201,'Kunne ikke finde stadie 2. Se https://example.org/foto.jpg'),
('GC2BCDE',900000202,'<p>Flot udsigt fra toppen.<br/>Byttede en <i>travelbug</i>.</p>'),
('GC2BCDE',-1735732800000,'Stadie 1 fundet, fortsætter i morgen.'),
('GC3CDEF',900000301,'Sjov gåde – "lidt svær" men fair.'),
('GC4DEFG',900000401,'Arkiveret: ejeren svarer ikke.'),
('GCA1B2C',900000501,'Nåede kun 7 caches i dag.'),
('GC6FGHI',900000601,'Porten er lukket for renovering.'),
('GC8HIJK',900000801,'Vi kommer to.'),
('GC9JKLM',900000901,'Published');

INSERT INTO Attributes (aCode, aId, aInc) VALUES
('GC1ABCD',6,1),('GC1ABCD',13,1),('GC1ABCD',1,0),
('GC2BCDE',42,1),('GC2BCDE',8,1),('GC2BCDE',24,0),
('GC5EFGH',9,1),('GC5EFGH',1,1),('GC9JKLM',6,1),('GC9JKLM',53,1);

INSERT INTO CacheImages (iCode, iName, iDescription, iImage) VALUES
('GC2BCDE','Udsigten','Fra toppen af tårnet','https://example.org/img/gc2bcde-1.jpg'),
('GC2BCDE','Trappen','','https://example.org/img/gc2bcde-2.jpg'),
('GC5EFGH','Kort','Oversigtskort','https://example.org/img/gc5efgh-1.png');

INSERT INTO Custom (cCode, Solved, Checked, Tag) VALUES
('GC3CDEF',1,'true','rød'),
('GC2BCDE',0,'false','blå'),
('GC5EFGH',0,'true',''),
('GC9JKLM',NULL,NULL,'egen');
