-- Seed data of the backend stand-in (replaces the real server's database content); loaded into a fresh stubs/server/data/stand-in.db at each start.

INSERT INTO settings(key, value) VALUES
    ('version', '22'),
    ('version_english', 'A new version is available.#Please update the app.'),
    ('version_myanmar', 'A new version is available.#Please update the app.'),
    ('version_link', 'market://details?id=com.norvizo.whitemerakcomic'),
    ('version_skip', '0'),
    ('payment_types', 'telenor,mpt,visa,reddot,easypoints,wavemoney'),
    ('hotline', '09450000000'),
    ('terms', '<h3>Terms and Conditions</h3><p>Post only pictures you drew yourself.</p><p>We may remove any post that breaks the rules.</p>'),
    ('rules', '<h3>Rules</h3><p>1. Be kind to other artists.</p><p>2. No copied art.</p><p>3. The most voted posts of the period lead the board.</p>'),
    ('leader_period', 'Top Artists of the Month<br>1 Dec - 31 Dec'),
    ('wavemoney_countdown', '60');

INSERT INTO fbshare(context, fbshare, coinbonus) VALUES
    ('series', 'on', 5),
    ('episode', 'on', 5),
    ('rating', 'on', 10);

INSERT INTO series(id, titleeng, titlemm, descriptioneng, descriptionmm, colorcode, creator, featured) VALUES
    (1, 'Star Hero', 'Star Hero', 'A boy from the rice fields finds a fallen star.', 'A boy from the rice fields finds a fallen star.', '#e74c3c', 'Aung Studio', 1),
    (2, 'Moon Cat', 'Moon Cat', 'A cat that talks only at full moon.', 'A cat that talks only at full moon.', '#3498db', 'Mya Arts', 1),
    (3, 'Iron Monk', 'Iron Monk', 'A monk guards the last iron temple.', 'A monk guards the last iron temple.', '#27ae60', 'Aung Studio', 1),
    (4, 'Rain Town', 'Rain Town', 'It never stops raining in this town.', 'It never stops raining in this town.', '#8e44ad', 'Kyaw Ink', 0),
    (5, 'Golden Lotus', 'Golden Lotus', 'A court drama of the golden palace.', 'A court drama of the golden palace.', '#f39c12', 'Mya Arts', 0);

INSERT INTO sections(id, titleeng, titlemm, size, tag) VALUES
    (1, 'New Releases', 'အသစ္မ်ား', '2.5', 1),
    (2, 'Popular', 'လူႀကိဳက္မ်ား', '3', 0),
    (3, 'Classics', 'ဂႏၱ၀င္', '2.5', 0);

INSERT INTO section_series(sectionid, seriesid, pos) VALUES
    (1, 1, 1), (1, 2, 2), (1, 3, 3),
    (2, 4, 1), (2, 5, 2), (2, 1, 3),
    (3, 5, 1), (3, 2, 2);

-- page = number of .wmk archives; mm = archives carry a Myanmar page too.
INSERT INTO episodes(id, seriesid, number, titleeng, titlemm, price, priceori, size, page, security, last, panelmode, audio, mm, rated, downloads) VALUES
    (1, 1, 1, 'The Fallen Star', 'The Fallen Star', 0, 0, '0.1', 3, 0, 0, 0, 0, 0, 'none', 40),
    (2, 1, 2, 'First Flight', 'First Flight', 10, 10, '0.1', 3, 0, 0, 0, 0, 0, 'none', 25),
    (3, 1, 3, 'Night Raid', 'Night Raid', 15, 20, '0.1', 2, 0, 0, 0, 0, 0, 'none', 10),
    (4, 2, 1, 'Full Moon', 'Full Moon', 0, 0, '0.1', 2, 0, 0, 0, 1, 1, 'none', 30),
    (5, 2, 2, 'New Moon', 'New Moon', 10, 10, '0.1', 2, 0, 0, 0, 0, 1, 'none', 5),
    (6, 3, 1, '-', '-', 5, 5, '0.1', 2, 0, 0, 0, 0, 0, 'none', 8),
    (7, 3, 2, '-', '-', 5, 5, '0.1', 2, 0, 1, 0, 0, 0, 'none', 3),
    (8, 4, 1, 'Grey Sky', 'Grey Sky', 0, 0, '0.1', 2, 0, 0, 0, 0, 0, 'none', 12),
    (9, 5, 1, 'The Golden Gate', 'The Golden Gate', 20, 20, '0.1', 2, 1, 0, 1, 0, 0, '13+', 2);

-- Passwords are base64 of the UTF-8 password, as the app sends them: secret1, secret2, secret5.
INSERT INTO users(id, code, fbid, password, color, birthdate, contact, bank, bankx, bankfree, mailid, banned) VALUES
    (1, 'Red1001', '', 'c2VjcmV0MQ==', 'Red', '5-Mar-1990', '09123456789', 100, 20, 30, 0, 0),
    (2, 'Blue2002', '', 'c2VjcmV0Mg==', 'Blue', '', '', 0, 0, 5, 0, 0),
    (3, 'Green3003', '', '', 'Green', '12-Jul-1995', '09987654321', 50, 0, 0, 0, 0),
    (4, 'Pink4004', '100000000000001', '', 'Pink', '', '', 10, 0, 0, 0, 0),
    (5, 'Grey5005', '', 'c2VjcmV0NQ==', 'Grey', '1-Jan-2000', '09555555555', 0, 0, 0, 0, 1);

INSERT INTO desk(userid, episodeid) VALUES (1, 2);

INSERT INTO coupons(ticket, coin, discount, expdate, maxuse) VALUES
    ('FREECOIN50', 50, 0, '2099-12-31', 100),
    ('SALE20', 0, 20, '2099-12-31', 100),
    ('OLDCODE', 10, 0, '2020-01-01', 100),
    ('LIMITED1', 5, 0, '2099-12-31', 1);

INSERT INTO claims(ticket, userid, credited) VALUES ('LIMITED1', 2, 1);

INSERT INTO ratings(bookid, userid, stars) VALUES (1, 1, 4.5), (1, 2, 3.0), (4, 3, 5.0);

INSERT INTO comments(id, bookid, userid, message, date) VALUES
    (1, 1, 2, 'Great start!', '2024-11-02 09:15:00'),
    (2, 1, 3, 'Cannot wait for episode 2.', '2024-11-03 18:40:00'),
    (3, 4, 1, 'The cat is so cute.', '2024-11-05 12:00:00');

INSERT INTO mails(id, userid, title, content, giftcoin, giftbook, read, created_at) VALUES
    (1, 1, 'Welcome', 'Welcome to the comic reader. Enjoy reading!', 0, 0, 0, '2024-11-01 08:00:00'),
    (2, 1, 'Coin Gift', 'Here are 20 coins for you.', 20, 0, 0, '2024-11-10 08:00:00'),
    (3, 1, 'Book Gift', 'Moon Cat episode 2 is yours for free.', 0, 5, 0, '2024-11-12 08:00:00'),
    (4, 2, 'Welcome', 'Welcome to the comic reader. Enjoy reading!', 0, 0, 0, '2024-11-01 08:00:00'),
    (5, 2, 'Coin Gift', 'Here are 10 coins for you.', 10, 0, 0, '2024-11-10 08:00:00'),
    (6, 4, 'Welcome', 'Welcome to the comic reader. Enjoy reading!', 0, 0, 0, '2024-11-01 08:00:00');

INSERT INTO categories(id, nameeng, namemm, imgpath) VALUES
    (1, 'T-Shirt', 'T-Shirt', 'cat_tshirt.jpg'),
    (2, 'Posters', 'Posters', 'cat_poster.jpg'),
    (3, 'Figures', 'Figures', 'cat_figure.jpg');

INSERT INTO items(id, categoryid, nameeng, namemm, imgpath, desceng, descmm, price, phone) VALUES
    (1, 1, 'Star Hero T-Shirt', 'Star Hero T-Shirt', 'tshirt_starhero.jpg', 'Cotton T-shirt, sizes S to XL.', 'Cotton T-shirt, sizes S to XL.', 15000, '09111111111'),
    (2, 1, 'Moon Cat T-Shirt', 'Moon Cat T-Shirt', 'tshirt_mooncat.jpg', 'Cotton T-shirt, sizes S to XL.', 'Cotton T-shirt, sizes S to XL.', 15000, '09111111111'),
    (3, 2, 'Star Hero Poster', 'Star Hero Poster', 'poster_starhero.jpg', 'A2 poster on glossy paper.', 'A2 poster on glossy paper.', 5000, '09222222222');

INSERT INTO posts(id, userid, title, description, imgcount, view, created_at, updated_at) VALUES
    (1, 1, 'My first drawing', 'Star Hero fan art.', 2, 12, '2024-12-01 10:00:00', '2024-12-01 10:00:00'),
    (2, 2, 'Cat sketch', '', 1, 5, '2024-12-02 11:00:00', '2024-12-02 11:00:00'),
    (3, 3, 'Monk pose', 'Practice of poses.', 3, 3, '2024-12-03 12:00:00', '2024-12-03 12:00:00');

INSERT INTO votes(postid, userid) VALUES (1, 2), (1, 3), (2, 1);

INSERT INTO post_comments(id, postid, userid, message, created_at) VALUES
    (1, 1, 2, 'Nice colours!', '2024-12-01 11:00:00'),
    (2, 1, 3, 'Love it.', '2024-12-01 12:00:00'),
    (3, 1, 4, 'Draw more please.', '2024-12-01 13:00:00'),
    (4, 1, 2, 'The star looks real.', '2024-12-01 14:00:00'),
    (5, 2, 1, 'Cute cat.', '2024-12-02 12:00:00');

INSERT INTO report_reasons(id, reason) VALUES
    (1, 'Spam'),
    (2, 'Nudity or sexual content'),
    (3, 'Violence'),
    (4, 'Copied art'),
    (5, 'Other');

-- Collectibles and help (issue 10): a category with no items yet, named with a space.
INSERT INTO categories(id, nameeng, namemm, imgpath) VALUES
    (4, 'Art Books', 'Art Books', 'cat_artbook.jpg');
