/* Client-side functions the server's pages call; the admin sub-pages load into #contentframe. */

function getForm(name) {
	return document.forms[name];
}

function changeFormAction(formName, action) {
	getForm(formName).elements['action'].value = action;
}

/* Sends the form, with the sub-parameter sub set, and shows the answer in the content frame. */
function showInFrame(formName, sub) {
	var form = getForm(formName);
	GUI.browse(form.getAttribute('action'), form.method, $(form).serialize() + (sub ? '&' + sub + '=1' : ''));
}

/* Shows the admin menu again, for the survey chosen in it. */
function refreshAdmin() {
	changeFormAction('qmenu', 'admin');
	getForm('qmenu').submit();
}

var GUI = {
	browse: function (url, method, data) {
		$.ajax({url: url, type: method || 'GET', data: data}).always(function (answer, status, xhr) {
			$('#contentframe').html(status === 'success' ? answer : answer.responseText);
			GUI.insertTooltips();
		});
	},
	/* Sends a form with a file (multipart) and shows the answer in the content frame, or the page next. */
	upload: function (form, next) {
		$.ajax({url: form.getAttribute('action'), type: 'POST', data: new FormData(form), processData: false, contentType: false})
			.always(function (answer, status) {
				if (next)
					GUI.browse(next);
				else
					$('#contentframe').html(status === 'success' ? answer : answer.responseText);
			});
	},
	/* Sends the feedback form of an interview page (screenshot, message, the screen size) and shows the answer. */
	feedback: function (form) {
		form.resolution.value = screen.width + 'x' + screen.height;
		$.ajax({url: form.getAttribute('action'), type: 'POST', data: new FormData(form), processData: false, contentType: false})
			.always(function (answer) {
				alert(answer.message);
			});
		return false;
	},
	setHttpPost: function (formName) {
		getForm(formName).method = 'POST';
	},
	setHttpGet: function (formName) {
		getForm(formName).method = 'GET';
	},
	insertTooltips: function () {
		$('[tttitle]').each(function () {
			this.title = $(this).attr('tttitle');
		});
	},
	/* The edition badge; a user with the licence right enters a key by clicking it. */
	showLicensedIcon: function (mayLicense, licensed, text, title, prompt) {
		var badge = $('<span>').addClass(licensed ? 'licensed' : 'demo').html(text).appendTo($('#license').empty());
		if (mayLicense) {
			badge.addClass('clickable').attr('title', title).click(function () {
				var key = window.prompt(prompt);
				if (key)
					GUI.browse('SurveyServlet', 'POST', {action: 'dolicense', key: key});
			});
		}
	},
	menu: {
		dataexport: function () {
			showInFrame('qmenu', 'exportdata');
		},
		tables: function () {
			changeFormAction('qmenu', 'gtctables');
			showInFrame('qmenu', '');
			changeFormAction('qmenu', 'adminmenu');
		},
		select: {
			toggleSort: function () {
				$('select.survey_select optgroup').each(function () {
					$(this).append($(this).children('option').get().reverse());
				});
				$('#survey_select_sort_icon').toggleClass('up');
			}
		}
	},
	/* The device page (gui/adbmanager.html): the device or the error, the message, the surveys on it and its kiosk flags. */
	showAndroidDevice: function (device, message) {
		var title = $('#adbmanager h1');
		$('<div>').addClass(device.noDevice ? 'error_msg' : 'info_msg')
			.text(device.noDevice ? device.errMsg : device.model + ' (' + device.serial + ')').insertAfter(title);
		if (message)
			$('<div class="info_msg">').text(message).insertAfter(title);
		$('#adbcontrols').toggle(!device.noDevice);
		$('#adbsurveys').text(device.surveys.join(', '));
		$.each(['appBlock', 'netBlock', 'autostartAppBlock', 'autostartNetBlock'], function (i, flag) {
			$('#' + flag).text(device[flag] ? 'on' : 'off');
		});
	},
	/* A device action for the survey chosen in the admin menu; the answer is the device page again. */
	adb: function (action, params) {
		GUI.browse('SurveyServlet', 'POST', $.extend({action: action, survey: getForm('qmenu').elements['survey'].value}, params));
	},
	/* The status page: counts and running interviews from serverstatusdata, each to freeze or observe. */
	status: {
		load: function (observe) {
			$.getJSON('SurveyServlet', {action: 'serverstatusdata'}, function (data) {
				$('#serverstatus').text('interviews_total=' + data.interviews_total + ' interviews_current='
					+ data.interviews_current + ' mem_used=' + data.mem_used + ' mem_total=' + data.mem_total);
				$.each(data.interviews, function (key, i) {
					var row = $('<tr>').appendTo('#interviews');
					$('<input type="checkbox" name="cb_interviews">').val(key).appendTo($('<td>').appendTo(row));
					$.each([i.survey, i.lfd, i.respid, i.screen, i.state, i.lastAccess], function (n, value) {
						$('<td>').text(value).appendTo(row);
					});
					$('<a>').text(observe).click(function () {
						$('#observer').load('SurveyServlet?' + $.param({action: 'getobserverdata', survey: i.survey, lfd: i.lfd}));
					}).appendTo($('<td>').appendTo(row));
				});
			});
		}
	},
	/* The respondent id page: its table filled from idspagedatatable. */
	ids: {
		load: function (survey) {
			$.getJSON('SurveyServlet', {action: 'idspagedatatable', survey: survey}, function (table) {
				$.each(table.data, function (n, id) {
					var row = $('<tr>').appendTo('#ids');
					$.each(id, function (i, value) {
						$('<td>').text(value || '').appendTo(row);
					});
				});
			});
		}
	},
	scriptcheck: {
		refresh: function (survey) {
			GUI.browse('SurveyServlet', 'GET', {action: 'checkskript2', survey: survey, defines: $('#q-scriptcheck-defines').val()});
		}
	},
	/* Step 3 of the publish page: sends the options with a uuid (mode set) and shows the upload's progress till the answer. */
	uploadsurvey: function () {
		var uuid = String(Math.random()).substring(2), status = $('<div class="info_msg">').appendTo('#sendsurvey');
		$('<input type="hidden" name="uuid">').val(uuid).appendTo('#sendsurvey');
		var poll = setInterval(function () {
			if (!$.contains(document, status[0]))
				clearInterval(poll);
			$.getJSON('SurveyServlet', {action: 'progress', uuid: uuid}, function (progress) {
				status.text(progress ? progress.title + ': ' + progress.statusText : '');
			});
		}, 500);
		showInFrame('sendsurvey', 'mode');
	}
};

var QDot = {
	/* The password form of a survey start: hidden start parameters, the message, a password field and the button. */
	createPasswordForm: function (form, target) {
		var f = $('<form method="POST" action="SurveyServlet">');
		$.each(form.params, function (name, values) {
			$.each(values, function (i, value) {
				$('<input type="hidden">').attr({name: name, value: value}).appendTo(f);
			});
		});
		f.append($('<p>').addClass(form.badPassword ? 'error_msg' : '').html(form.message),
			$('<input type="password" name="password">'), $('<input type="submit">').val(form.button));
		target.append(f);
	}
};

/* The file input of an upload question (uploadq): sends the chosen file into the case (capturemediaupload), or
 * removes the uploaded one (deletemediaupload); the survey, respid and lfd come from the page's form. */
var QUpload = {
	params: function (element, action) {
		var box = $(element).closest('.upload'), form = element.form;
		return {action: action, survey: form.survey.value, respid: form.respid.value, lfd: form.lfd.value,
			openq: box.data('question')};
	},
	send: function (input) {
		var box = $(input).closest('.upload'), file = input.files[0], data = new FormData();
		$.each(QUpload.params(input, 'capturemediaupload'), function (name, value) {
			data.append(name, value);
		});
		data.append('filename', file.name);
		data.append('file-0', file);
		$.ajax({url: 'SurveyServlet', type: 'POST', data: data, processData: false, contentType: false})
			.always(function (ok) {
				ok === true ? box.find('.files').text(file.name) : alert(box.data('violation'));
			});
	},
	remove: function (button) {
		$.post('SurveyServlet', QUpload.params(button, 'deletemediaupload'), function (ok) {
			if (ok === true)
				$(button).closest('.upload').find('.files').text('');
		});
	}
};

/* The input of a numeric question with a datalist (numq): offers the entries of the list (readfromdatalist) whose
 * label (second column) holds the typed text, keeps the value (first column) of the chosen entry in the question's
 * hidden field, and shows the entry of a stored value. */
var QDatalist = {
	request: function (box, params) {
		return $.getJSON('SurveyServlet', $.extend({action: 'readfromdatalist', survey: box.closest('form')[0].survey.value,
			name: box.data('name')}, params));
	},
	column: function (entry, i) {
		var columns = Object.keys(entry);
		return entry[columns[Math.min(i, columns.length - 1)]];
	},
	search: function (input) {
		var box = $(input).closest('.datalist'), list = box.find('datalist');
		box.find('input[type=hidden]').val(list.children().filter(function () {
			return this.value.toLowerCase() === input.value.toLowerCase();
		}).attr('data-value') || '');
		QDatalist.request(box, {input: input.value}).done(function (entries) {
			list.empty();
			$.each(entries, function (i, entry) {
				$('<option>').val(QDatalist.column(entry, 1)).attr('data-value', QDatalist.column(entry, 0)).appendTo(list);
			});
		});
	},
	show: function (box) {
		var value = box.find('input[type=hidden]').val();
		if (value)
			QDatalist.request(box, {value: value}).done(function (entry) {
				box.find('input[list]').val(QDatalist.column(entry, 1));
			});
	}
};

/* The pie chart of a statistics table (surveystats) in the element id: data [[[label, count], ...]], a coloured label each. */
function wi_printStatsPie(id, data) {
	var total = 0, start = -Math.PI / 2, box = $('#' + id), g = $('<canvas width="160" height="160">').appendTo(box)[0].getContext('2d');
	$.each(data[0], function (i, row) { total += row[1]; });
	$.each(data[0], function (i, row) {
		var end = start + 2 * Math.PI * row[1] / total, colour = 'hsl(' + (i * 137 % 360) + ',60%,55%)';
		g.beginPath(); g.moveTo(80, 80); g.arc(80, 80, 78, start, end); g.closePath(); g.fillStyle = colour; g.fill();
		$('<div>').text(row[0]).css('color', colour).appendTo(box);
		start = end;
	});
}
