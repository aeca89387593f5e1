<?xml version="1.0" encoding="UTF-8"?>
<application name="demo" log_level="INFO">
	<transaction code="T001" desc="问候">
		<process>
			<if condition="$(AMT) &gt; 1000">
				<set name="RSPCOD" value="0001"/>
				<set name="MSG" value="LIMIT EXCEEDED"/>
			</if>
			<else>
				<set name="RSPCOD" value="0000"/>
				<set name="MSG" expr="'HELLO ' + $(NAME)"/>
			</else>
		</process>
	</transaction>
</application>
